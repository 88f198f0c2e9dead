package com.obbedor.app.core.common;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.business.BaseBusiness;
import com.obbedor.wise.seller.business.SaleAndStorageBusiness;

import org.json.JSONException;

/**
 * Requests shared by many screens: bill numbers, overdue checks, share config, buried points.
 * Each method posts its parameters to the back-end action named by its ACT_ constant;
 * the answer comes back to the screen's handle() under that action name.
 */
public class CommonBusiness extends BaseBusiness {

	public static final String ACT_AccountPeriod_QueryClientOverdue = "CommonBusiness.ACT_AccountPeriod_QueryClientOverdue";
	public static final String ACT_AccountPeriod_QueryIsOverdueByClient = "CommonBusiness.ACT_AccountPeriod_QueryIsOverdueByClient";
	public static final String ACT_Common_GetCSIsShareConfig = "CommonBusiness.ACT_Common_GetCSIsShareConfig";
	public static final String ACT_QueryBillNoByType = "tenementBusiness.QueryBillNoByType";
	public static final String ACT_QueryOrderPlusConfigInfo = "CommonBusiness.ACT_QueryOrderPlusConfigInfo";
	public static final String ACT_Query_IO_State = "CommonBusiness.ACT_Query_IO_State";
	public static final String ACT_SaveBuriedPointRecord = "CommonBusiness.ACT_SaveBuriedPointRecord";
	public static final String ACT_StoreReserve_GetSOBState = "CommonBusiness.ACT_StoreReserve_GetSOBState";
	public static final String ACT_Update_LastLookDate = "CommonBusiness.ACT_Update_LastLookDate";
	public static final String ACT_QueryProductByBarcode = "CommonBusiness.QueryProductByBarcode";
	/** Bill number type AddMerchandise. */
	public static final String SetType_AddMerchandise = "12";
	/** Bill number type BuyReturn. */
	public static final String SetType_BuyReturn = "6";
	/** Bill number type IOIn. */
	public static final String SetType_IOIn = "8";
	/** Bill number type IOOut. */
	public static final String SetType_IOOut = "9";
	/** Bill number type Purchased. */
	public static final String SetType_Purchased = "5";
	/** Bill number type Sale. */
	public static final String SetType_Sale = "3";
	/** Bill number type SaleReturn. */
	public static final String SetType_SaleReturn = "4";
	/** Bill number type Transfer. */
	public static final String SetType_Transfer = "10";
	/** Bill number type BarginPrice. */
	public static final String setType_BarginPrice = "14";
	/** Bill number type PT. */
	public static final String setType_PT = "13";
	/** Bill number type PTActivity. */
	public static final String setType_PTActivity = "15";

	public CommonBusiness(BaseActivity act) {
		super(act);
	}

	public void getCSIsShareConfig(String configKey) throws JSONException {
		post(ACT_Common_GetCSIsShareConfig, "ConfigKey", configKey);
	}

	public void queryBillNoByType(String type, String contactId, String sobId) throws JSONException {
		post(ACT_QueryBillNoByType, "Type", type, "ContactId", contactId, "SOBId", sobId);
	}

	public void queryIsOverdueByClientName(String clientName) throws JSONException {
		post(ACT_AccountPeriod_QueryIsOverdueByClient, "ClientName", clientName);
	}

	public void queryOrderPlusConfigInfo() throws JSONException {
		post(ACT_QueryOrderPlusConfigInfo);
	}

	public void queryProductByBarcode(String barcode) throws JSONException {
		post(ACT_QueryProductByBarcode, "Barcode", barcode);
	}

	public void querySupplier(String branchId) throws JSONException {
		post(SaleAndStorageBusiness.ACT_QuerySupplier, "BranchId", branchId);
	}

	public void saveBuriedPointRecord(int moduleId, int inPageTime, String operateTime, String operateDesc) throws JSONException {
		post(ACT_SaveBuriedPointRecord, "ModuleId", moduleId, "InPageTime", inPageTime, "OperateTime", operateTime,
				"OperateDesc", operateDesc);
	}

	public void saveBuriedPointRecord(int moduleId, String inPageTime, String operateTime, String operateDesc) throws JSONException {
		post(ACT_SaveBuriedPointRecord, "ModuleId", moduleId, "InPageTime", inPageTime, "OperateTime", operateTime,
				"OperateDesc", operateDesc);
	}

	public void updateLastLookDate(String userId, String type) throws JSONException {
		post(ACT_Update_LastLookDate, "UserId", userId, "Type", type);
	}
}
