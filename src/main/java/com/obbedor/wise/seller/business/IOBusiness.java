package com.obbedor.wise.seller.business;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.business.BaseBusiness;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stock in (IO in) and stock out (IO out) bills.
 * Each method posts its parameters to the back-end action named by its ACT_ constant;
 * the answer comes back to the screen's handle() under that action name.
 */
public class IOBusiness extends BaseBusiness {

	public static final String ACT_IO_CheckIOState = "IOBusiness.CheckIOState";
	public static final String ACT_IO_IN_Detail = "IOBusiness.QueryIOINDetail";
	public static final String ACT_IO_IN_Save = "IOBusiness.QueryIOINSave";
	public static final String ACT_IO_IN_WriteBack = "IOBusiness.IOINWriteBack";
	public static final String ACT_IO_OUT_Batch = "IOBusiness.IOOUTBatch";
	public static final String ACT_IO_OUT_BatchState = "IOBusiness.IOOUTBatchState";
	public static final String ACT_IO_OUT_Detail = "IOBusiness.QueryIOOUTDetail";
	public static final String ACT_IO_OUT_List = "IOBusiness.QueryIOOUTList";
	public static final String ACT_IO_OUT_Save = "IOBusiness.QueryIOOUTSave";
	public static final String ACT_IO_OUT_WriteBack = "IOBusiness.IOOUTWriteBack";
	public static final String ACT_QueryProductByProductIdAndIOId = "IOBusiness.ACT_QueryProductByProductIdAndIOId";
	public static final String CheckIOState = "IOBusiness.CheckIOState";
	public static final String IOINWriteBack = "IOBusiness.IOINWriteBack";
	public static final String IOOUTBatch = "IOBusiness.IOOUTBatch";
	public static final String IOOUTBatchState = "IOBusiness.IOOUTBatchState";
	public static final String IOOUTWriteBack = "IOBusiness.IOOUTWriteBack";
	public static final String QueryIOINDetail = "IOBusiness.QueryIOINDetail";
	public static final String QueryIOINList = "IOBusiness.QueryIOINList";
	public static final String QueryIOINSave = "IOBusiness.QueryIOINSave";
	public static final String QueryIOOUTDetail = "IOBusiness.QueryIOOUTDetail";
	public static final String QueryIOOUTList = "IOBusiness.QueryIOOUTList";
	public static final String QueryIOOUTSave = "IOBusiness.QueryIOOUTSave";

	public IOBusiness(BaseActivity act) {
		super(act);
	}

	/** Check IO state (ACT_IO_CheckIOState). */
	public void checkIOState(String ioId, int ioType, JSONArray ioDetailList) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("IoId", ioId);
		json.put("IOType", ioType);
		json.put("IoDetailList", ioDetailList);
		request(ACT_IO_CheckIOState, json);
	}

	/** I o in write back (ACT_IO_IN_WriteBack). */
	public void iOInWriteBack(String ioId) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("IoId", ioId);
		request(ACT_IO_IN_WriteBack, json);
	}

	/** I o out batch (ACT_IO_OUT_Batch). */
	public void iOOutBatch(String sbbillnos, String sbwids) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("Sbbillnos", sbbillnos);
		json.put("Sbwids", sbwids);
		request(ACT_IO_OUT_Batch, json);
	}

	/** I o out batch state (ACT_IO_OUT_BatchState). */
	public void iOOutBatchState() throws JSONException {
		JSONObject json = new JSONObject();
		request(ACT_IO_OUT_BatchState, json);
	}

	/** I o out write back (ACT_IO_OUT_WriteBack). */
	public void iOOutWriteBack(String ioId, String onlineOrderId) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("IoId", ioId);
		json.put("OnlineOrderId", onlineOrderId);
		request(ACT_IO_OUT_WriteBack, json);
	}

	/** Query IO in detail (ACT_IO_IN_Detail). */
	public void queryIOInDetail(String selectedTabType, String ioId) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("SelectedTabType", selectedTabType);
		json.put("IoId", ioId);
		request(ACT_IO_IN_Detail, json);
	}

	/** Query IO in list (QueryIOINList). */
	public void queryIOInList(String lastreadinlisttime, String busiType, String branch, String remark, String ioType, String writebacksearch, String warehousesearch, String searchKey, String createStartDate, String createEndDate, String saleStartDate, String saleEndDate, String createUser, String busUser, int pageIndex, int pageSize) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("Lastreadinlisttime", lastreadinlisttime);
		json.put("BusiType", busiType);
		json.put("Branch", branch);
		json.put("Remark", remark);
		json.put("IOType", ioType);
		json.put("Writebacksearch", writebacksearch);
		json.put("Warehousesearch", warehousesearch);
		json.put("SearchKey", searchKey);
		json.put("CreateStartDate", createStartDate);
		json.put("CreateEndDate", createEndDate);
		json.put("SaleStartDate", saleStartDate);
		json.put("SaleEndDate", saleEndDate);
		json.put("CreateUser", createUser);
		json.put("BusUser", busUser);
		json.put("PageIndex", pageIndex);
		json.put("PageSize", pageSize);
		request(QueryIOINList, json);
	}

	/** Query IO out detail (ACT_IO_OUT_Detail). */
	public void queryIOOutDetail(String currentMode, String ioId) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("CurrentMode", currentMode);
		json.put("IoId", ioId);
		request(ACT_IO_OUT_Detail, json);
	}

	/** Query IO out list (ACT_IO_OUT_List). */
	public void queryIOOutList(String lastreadoutlisttime, String busiType, String branchId, String remark, String ioType, String isShowWriteBack, String searchWarehouseId, String searchKey, String searchCreateStartDate, String searchCreateEndDate, String searchStartDate, String searchEndDate, String searchCreateUserId, String searchUser, int pageIndex, int pageSize, String deliverStartDate, String deliverEndDate) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("Lastreadoutlisttime", lastreadoutlisttime);
		json.put("BusiType", busiType);
		json.put("BranchId", branchId);
		json.put("Remark", remark);
		json.put("IOType", ioType);
		json.put("IsShowWriteBack", isShowWriteBack);
		json.put("SearchWarehouseId", searchWarehouseId);
		json.put("SearchKey", searchKey);
		json.put("SearchCreateStartDate", searchCreateStartDate);
		json.put("SearchCreateEndDate", searchCreateEndDate);
		json.put("SearchStartDate", searchStartDate);
		json.put("SearchEndDate", searchEndDate);
		json.put("SearchCreateUserId", searchCreateUserId);
		json.put("SearchUser", searchUser);
		json.put("PageIndex", pageIndex);
		json.put("PageSize", pageSize);
		json.put("DeliverStartDate", deliverStartDate);
		json.put("DeliverEndDate", deliverEndDate);
		request(ACT_IO_OUT_List, json);
	}

	/** Query product by product id and IO id (ACT_QueryProductByProductIdAndIOId). */
	public void queryProductByProductIdAndIOId(String billId, String busiDetailId, String productId) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("BillId", billId);
		json.put("BusiDetailId", busiDetailId);
		json.put("ProductId", productId);
		request(ACT_QueryProductByProductIdAndIOId, json);
	}

	/** Save IO in (ACT_IO_IN_Save). */
	public void saveIOIn(String oldIOId, String billNoTxt, String ioWarehouse, String operatorId, String seletSetDBDate, String opId, String bId, String ioInDeatilRemarkTxt, List<Map<String,Object>> listData) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("OldIOId", oldIOId);
		json.put("BillNoTxt", billNoTxt);
		json.put("IoWarehouse", ioWarehouse);
		json.put("OperatorId", operatorId);
		json.put("SeletSetDBDate", seletSetDBDate);
		json.put("OpId", opId);
		json.put("BId", bId);
		json.put("IoInDeatilRemarkTxt", ioInDeatilRemarkTxt);
		json.put("ListData", listData == null ? null : new JSONArray(listData));
		request(ACT_IO_IN_Save, json);
	}

	/** Save IO out (ACT_IO_OUT_Save). */
	public void saveIOOut(String supplierIdRe, String billNo, String warehouseId, String ioUserId, String ioDate, String inputPersonId, String branchId, String ioRemark, String company, String logisticsNo, String fee, String accountId, List<Map<String,Object>> listData, String onlineOrderId) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("SupplierIdRe", supplierIdRe);
		json.put("BillNo", billNo);
		json.put("WarehouseId", warehouseId);
		json.put("IoUserId", ioUserId);
		json.put("IoDate", ioDate);
		json.put("InputPersonId", inputPersonId);
		json.put("BranchId", branchId);
		json.put("IoRemark", ioRemark);
		json.put("Company", company);
		json.put("LogisticsNo", logisticsNo);
		json.put("Fee", fee);
		json.put("AccountId", accountId);
		json.put("ListData", listData == null ? null : new JSONArray(listData));
		json.put("OnlineOrderId", onlineOrderId);
		request(ACT_IO_OUT_Save, json);
	}
}
