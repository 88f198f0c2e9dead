/*
 * Builds the requests for stock-in and stock-out bills. Each method passes post() an action string
 * followed by alternating key and value arguments. Ten ACT_IO_ constants share their values with
 * unprefixed constants, so a reply matched by value cannot tell the two names apart. The two save
 * methods turn a List of Map rows into a JSONArray before posting, while checkIOState sends its
 * JSONArray as given. The class keeps no fields of its own.
 */
package com.obbedor.wise.seller.business;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.business.BaseBusiness;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Stock in (IO in) and stock out (IO out) bills.
 * Each method posts its parameters to the back-end action named by its ACT_ constant;
 * the answer comes back to the screen's handle() under that action name.
 */
public class IOBusiness extends BaseBusiness {

	/**
	 * Each ACT_IO_ value here repeats an unprefixed constant below; for example, ACT_IO_IN_Save
	 * and QueryIOINSave are both IOBusiness.QueryIOINSave, so either name matches the same reply.
	 * ACT_QueryProductByProductIdAndIOId has no twin.
	 */
	public static final String ACT_IO_CheckIOState = "IOBusiness.CheckIOState";
	public static final String ACT_IO_IN_Detail = "IOBusiness.QueryIOINDetail";
	/**
	 * The value reads QueryIOINSave even though saveIOIn posts it, so match replies on the
	 * constant, not on the wording.
	 */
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
	/**
	 * QueryIOINList has no ACT_ counterpart and is the constant that queryIOInList posts.
	 */
	public static final String QueryIOINList = "IOBusiness.QueryIOINList";
	public static final String QueryIOINSave = "IOBusiness.QueryIOINSave";
	public static final String QueryIOOUTDetail = "IOBusiness.QueryIOOUTDetail";
	public static final String QueryIOOUTList = "IOBusiness.QueryIOOUTList";
	public static final String QueryIOOUTSave = "IOBusiness.QueryIOOUTSave";

	/**
	 * The activity goes to BaseBusiness and is the screen whose handle() receives the replies to
	 * this object's posts.
	 */
	public IOBusiness(BaseActivity act) {
		super(act);
	}

	/**
	 * ioType is an int here, while queryIOInList and queryIOOutList take ioType as a String.
	 * ioDetailList is sent as the JSONArray given.
	 */
	public void checkIOState(String ioId, int ioType, JSONArray ioDetailList) throws JSONException {
		post(ACT_IO_CheckIOState, "IoId", ioId, "IOType", ioType, "IoDetailList", ioDetailList);
	}

	public void iOInWriteBack(String ioId) throws JSONException {
		post(ACT_IO_IN_WriteBack, "IoId", ioId);
	}

	/**
	 * sbbillnos and sbwids are single Strings, so any joining of several bill numbers or ids must
	 * happen before this call.
	 */
	public void iOOutBatch(String sbbillnos, String sbwids) throws JSONException {
		post(ACT_IO_OUT_Batch, "Sbbillnos", sbbillnos, "Sbwids", sbwids);
	}

	/**
	 * Only the action name is posted, with no key/value pairs.
	 */
	public void iOOutBatchState() throws JSONException {
		post(ACT_IO_OUT_BatchState);
	}

	/**
	 * Unlike iOInWriteBack, the out write-back also carries OnlineOrderId, the same key that
	 * saveIOOut sends.
	 */
	public void iOOutWriteBack(String ioId, String onlineOrderId) throws JSONException {
		post(ACT_IO_OUT_WriteBack, "IoId", ioId, "OnlineOrderId", onlineOrderId);
	}

	/**
	 * The in-detail request sends SelectedTabType, where queryIOOutDetail sends CurrentMode; in
	 * both, that String comes ahead of IoId.
	 */
	public void queryIOInDetail(String selectedTabType, String ioId) throws JSONException {
		post(ACT_IO_IN_Detail, "SelectedTabType", selectedTabType, "IoId", ioId);
	}

	/**
	 * Fourteen filter strings go in parameter order, followed by the int paging values. The
	 * creation-date and sale-date ranges are positional String pairs, so mixing them up still
	 * compiles.
	 */
	public void queryIOInList(String lastreadinlisttime, String busiType, String branch, String remark, String ioType, String writebacksearch, String warehousesearch, String searchKey, String createStartDate, String createEndDate, String saleStartDate, String saleEndDate, String createUser, String busUser, int pageIndex, int pageSize) throws JSONException {
		post(QueryIOINList, "Lastreadinlisttime", lastreadinlisttime, "BusiType", busiType, "Branch", branch,
				"Remark", remark, "IOType", ioType, "Writebacksearch", writebacksearch,
				"Warehousesearch", warehousesearch, "SearchKey", searchKey, "CreateStartDate", createStartDate,
				"CreateEndDate", createEndDate, "SaleStartDate", saleStartDate, "SaleEndDate", saleEndDate,
				"CreateUser", createUser, "BusUser", busUser, "PageIndex", pageIndex, "PageSize", pageSize);
	}

	public void queryIOOutDetail(String currentMode, String ioId) throws JSONException {
		post(ACT_IO_OUT_Detail, "CurrentMode", currentMode, "IoId", ioId);
	}

	/**
	 * Unlike queryIOInList, pageIndex and pageSize are not last: the deliver date range follows
	 * them, so callers must keep that order.
	 */
	public void queryIOOutList(String lastreadoutlisttime, String busiType, String branchId, String remark, String ioType, String isShowWriteBack, String searchWarehouseId, String searchKey, String searchCreateStartDate, String searchCreateEndDate, String searchStartDate, String searchEndDate, String searchCreateUserId, String searchUser, int pageIndex, int pageSize, String deliverStartDate, String deliverEndDate) throws JSONException {
		post(ACT_IO_OUT_List, "Lastreadoutlisttime", lastreadoutlisttime, "BusiType", busiType, "BranchId", branchId,
				"Remark", remark, "IOType", ioType, "IsShowWriteBack", isShowWriteBack,
				"SearchWarehouseId", searchWarehouseId, "SearchKey", searchKey,
				"SearchCreateStartDate", searchCreateStartDate, "SearchCreateEndDate", searchCreateEndDate,
				"SearchStartDate", searchStartDate, "SearchEndDate", searchEndDate,
				"SearchCreateUserId", searchCreateUserId, "SearchUser", searchUser, "PageIndex", pageIndex,
				"PageSize", pageSize, "DeliverStartDate", deliverStartDate, "DeliverEndDate", deliverEndDate);
	}

	public void queryProductByProductIdAndIOId(String billId, String busiDetailId, String productId) throws JSONException {
		post(ACT_QueryProductByProductIdAndIOId, "BillId", billId, "BusiDetailId", busiDetailId,
				"ProductId", productId);
	}

	/**
	 * The rows are wrapped with new JSONArray(listData), which turns each Map into a JSON object.
	 * A null list is sent as null instead of being wrapped.
	 */
	public void saveIOIn(String oldIOId, String billNoTxt, String ioWarehouse, String operatorId, String seletSetDBDate, String opId, String bId, String ioInDeatilRemarkTxt, List<Map<String,Object>> listData) throws JSONException {
		post(ACT_IO_IN_Save, "OldIOId", oldIOId, "BillNoTxt", billNoTxt, "IoWarehouse", ioWarehouse,
				"OperatorId", operatorId, "SeletSetDBDate", seletSetDBDate, "OpId", opId, "BId", bId,
				"IoInDeatilRemarkTxt", ioInDeatilRemarkTxt,
				"ListData", listData == null ? null : new JSONArray(listData));
	}

	/**
	 * The rows get the same handling as in saveIOIn. company, logisticsNo and fee are Strings
	 * passed as typed, and OnlineOrderId goes last.
	 */
	public void saveIOOut(String supplierIdRe, String billNo, String warehouseId, String ioUserId, String ioDate, String inputPersonId, String branchId, String ioRemark, String company, String logisticsNo, String fee, String accountId, List<Map<String,Object>> listData, String onlineOrderId) throws JSONException {
		post(ACT_IO_OUT_Save, "SupplierIdRe", supplierIdRe, "BillNo", billNo, "WarehouseId", warehouseId,
				"IoUserId", ioUserId, "IoDate", ioDate, "InputPersonId", inputPersonId, "BranchId", branchId,
				"IoRemark", ioRemark, "Company", company, "LogisticsNo", logisticsNo, "Fee", fee,
				"AccountId", accountId, "ListData", listData == null ? null : new JSONArray(listData),
				"OnlineOrderId", onlineOrderId);
	}
}
