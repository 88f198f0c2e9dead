package com.obbedor.wise.seller.business;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.business.BaseBusiness;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Money: receipts and payments, income and expense, running account, projects, promotions and notices.
 * Each method posts its parameters to the back-end action named by its ACT_ constant;
 * the answer comes back to the screen's handle() under that action name.
 */
public class FinanacialManagementBusiness extends BaseBusiness {

	public static final String ACT_Capital_CapitalDetail = "FinanacialManagementBusiness.ACT_Capital_CapitalDetail";
	public static final String ACT_Capital_GetHasWarehousePerm = "FinanacialManagementBusiness.ACT_Capital_GetHasWarehousePerm";
	public static final String ACT_IncomeAndPay_QueryInComeAndPayById = "tenementBusiness.IncomeAndPay_QueryInComeAndPayById";
	public static final String ACT_IncomeAndPay_WriteBack = "tenementBusiness.ACT_IncomeAndPay_WriteBack";
	public static final String ACT_Project_QueryProject = "FinanacialManagementBusiness.ACT_Project_QueryProject";
	public static final String ACT_Project_QueryProjectById = "FinanacialManagementBusiness.ACT_Project_QueryProjectById";
	public static final String ACT_Project_RemoveProject = "FinanacialManagementBusiness.ACT_Project_RemoveProject";
	public static final String ACT_Project_SaveProject = "FinanacialManagementBusiness.ACT_Project_SaveProject";
	public static final String ACT_QueryBillNoByType = "tenementBusiness.QueryBillNoByType";
	public static final String ACT_QueryIncomeAndPay = "FinanacialManagementBusiness.ACT_QueryIncomeAndPay";
	public static final String ACT_QueryNoticeList = "FinanacialManagementBusiness.ACT_QueryNoticeList";
	public static final String ACT_QueryPTSaleList = "FinanacialManagementBusiness.ACT_QueryPTSaleList";
	public static final String ACT_QueryNoticeById = "FinanacialManagementBusiness.ACT_QueryNoticeById";
	public static final String ACT_SaveNotice = "FinanacialManagementBusiness.ACT_SaveNotice";
	public static final String ACT_QueryProductActivityById = "FinanacialManagementBusiness.ACT_QueryProductActivityById";
	public static final String ACT_QueryPromotionList = "FinanacialManagementBusiness.ACT_QueryPromotionList";
	public static final String ACT_QueryReceivePayables = "tenementBusiness.QueryReceivePayables";
	public static final String ACT_QueryRunningAccount = "tenementBusiness.runningAccount";
	public static final String ACT_QueryTCardInfo = "FinanacialManagementBusiness.ACT_QueryTCardInfo";
	public static final String ACT_ReceivePay_QueryReceivePayByCSId = "ACT_ReceivePay_QueryReceivePayByCSId";
	public static final String ACT_RemoveIncomeAndPay = "FinanacialManagementBusiness.ACT_RemoveIncomeAndPay";
	public static final String ACT_RemoveNotice = "FinanacialManagementBusiness.ACT_RemoveNotice";
	public static final String ACT_RemovePromotion = "FinanacialManagementBusiness.ACT_RemovePromotion";
	public static final String ACT_SaveIncomeAndPay = "tenementBusiness.SaveIncomeAndPay";
	public static final String ACT_SavePromotion = "FinanacialManagementBusiness.ACT_SavePromotion";
	public static final String ACT_SaveReceivePayables = "tenementBusiness.SaveReceivePayables";
	public static final String ACT_UpdatePromotionState = "FinanacialManagementBusiness.ACT_UpdatePromotionState";
	public static final String ACT_detailReceivePay = "tenementBusiness.detailReceivePay";
	public static final String ACT_queryReceivePayReceiveAmt = "tenementBusiness.queryReceivePayReceiveAmt";
	public static final String ACT_removeReceivePay = "tenementBusiness.removeReceivePay";

	public FinanacialManagementBusiness(BaseActivity act) {
		super(act);
	}

	/** Get has warehouse perm (ACT_Capital_GetHasWarehousePerm). */
	public void getHasWarehousePerm(String busiType, String busiId, String busiNo, String writeBack) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("BusiType", busiType);
		json.put("BusiId", busiId);
		json.put("BusiNo", busiNo);
		json.put("WriteBack", writeBack);
		request(ACT_Capital_GetHasWarehousePerm, json);
	}

	/** Query bill no by type (ACT_QueryBillNoByType). */
	public void queryBillNoByType(String type, String contactId, String sobId) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("Type", type);
		json.put("ContactId", contactId);
		json.put("SOBId", sobId);
		request(ACT_QueryBillNoByType, json);
	}

	/** Query capital detail by id (ACT_Capital_CapitalDetail). */
	public void queryCapitalDetailById(String busiId) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("BusiId", busiId);
		request(ACT_Capital_CapitalDetail, json);
	}

	/** Query in come and pay by id (ACT_IncomeAndPay_QueryInComeAndPayById). */
	public void queryInComeAndPayById(String billId) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("BillId", billId);
		request(ACT_IncomeAndPay_QueryInComeAndPayById, json);
	}

	/** Query income and pay (ACT_QueryIncomeAndPay). */
	public void queryIncomeAndPay(String isWriteBack, String remark, String typeName, String branchId, String accountName, String operator, String createUser, String startDate, String endDate, String queryType, String startCreateDate, String endCreateDate, int pageIndex, int pageSize) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("IsWriteBack", isWriteBack);
		json.put("Remark", remark);
		json.put("TypeName", typeName);
		json.put("BranchId", branchId);
		json.put("AccountName", accountName);
		json.put("Operator", operator);
		json.put("CreateUser", createUser);
		json.put("StartDate", startDate);
		json.put("EndDate", endDate);
		json.put("QueryType", queryType);
		json.put("StartCreateDate", startCreateDate);
		json.put("EndCreateDate", endCreateDate);
		json.put("PageIndex", pageIndex);
		json.put("PageSize", pageSize);
		request(ACT_QueryIncomeAndPay, json);
	}

	/** Query the sales of one group-buy promotion (ACT_QueryPTSaleList). */
	public void queryPTSaleList(String ptId, int pageIndex, int pageSize) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("PTId", ptId);
		json.put("PageIndex", pageIndex);
		json.put("PageSize", pageSize);
		request(ACT_QueryPTSaleList, json);
	}

	/** Query one notice (ACT_QueryNoticeById). */
	public void queryNoticeById(String noticeId) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("NoticeId", noticeId);
		request(ACT_QueryNoticeById, json);
	}

	/** Save notice, new when noticeId is empty (ACT_SaveNotice). */
	public void saveNotice(String noticeId, String noticeTitle, String noticeContent) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("NoticeId", noticeId);
		json.put("NoticeTitle", noticeTitle);
		json.put("NoticeContent", noticeContent);
		request(ACT_SaveNotice, json);
	}

	/** Query notice list (ACT_QueryNoticeList). */
	public void queryNoticeList(int pageIndex, int pageSize) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("PageIndex", pageIndex);
		json.put("PageSize", pageSize);
		request(ACT_QueryNoticeList, json);
	}

	/** Query project (ACT_Project_QueryProject). */
	public void queryProject(String projectType, int pageIndex, int pageSize) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("ProjectType", projectType);
		json.put("PageIndex", pageIndex);
		json.put("PageSize", pageSize);
		request(ACT_Project_QueryProject, json);
	}

	/** Query project by id (ACT_Project_QueryProjectById). */
	public void queryProjectById(String projectId) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("ProjectId", projectId);
		request(ACT_Project_QueryProjectById, json);
	}

	/** Query promotion detail (ACT_QueryProductActivityById). */
	public void queryPromotionDetail(String activityId, String activityType) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("ActivityId", activityId);
		json.put("ActivityType", activityType);
		request(ACT_QueryProductActivityById, json);
	}

	/** Query promotion list (ACT_QueryPromotionList). */
	public void queryPromotionList(String queryMode, String state, String searchKeyword, String startDate, String endDate, String updateStartDate, String updateEndDate, String promotionName, String productName, String promotionCode, String activityType, int pageIndex, int pageSize) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("QueryMode", queryMode);
		json.put("State", state);
		json.put("SearchKeyword", searchKeyword);
		json.put("StartDate", startDate);
		json.put("EndDate", endDate);
		json.put("UpdateStartDate", updateStartDate);
		json.put("UpdateEndDate", updateEndDate);
		json.put("PromotionName", promotionName);
		json.put("ProductName", productName);
		json.put("PromotionCode", promotionCode);
		json.put("ActivityType", activityType);
		json.put("PageIndex", pageIndex);
		json.put("PageSize", pageSize);
		request(ACT_QueryPromotionList, json);
	}

	/** Query receive and pay detail (ACT_detailReceivePay). */
	public void queryReceiveAndPayDetail(String busiId, String isPayMode) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("BusiId", busiId);
		json.put("IsPayMode", isPayMode);
		request(ACT_detailReceivePay, json);
	}

	/** Query receive pay by CS id (ACT_ReceivePay_QueryReceivePayByCSId). */
	public void queryReceivePayByCSId(String csId, String type, String csName) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("CSId", csId);
		json.put("Type", type);
		json.put("CsName", csName);
		request(ACT_ReceivePay_QueryReceivePayByCSId, json);
	}

	/** Query receive pay receive amt (ACT_queryReceivePayReceiveAmt). */
	public void queryReceivePayReceiveAmt(String selectedId, String relateName, String personType) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("SelectedId", selectedId);
		json.put("RelateName", relateName);
		json.put("PersonType", personType);
		request(ACT_queryReceivePayReceiveAmt, json);
	}

	/** Query receive payables (ACT_QueryReceivePayables). */
	public void queryReceivePayables(String isOverdueAccount, String branchId, String queryType, String searchKeyword, String classId, String isPay, String remark, int pageIndex, int pageSize, String accountState, String startDate, String endDate, String state, String contactId, String showStop) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("IsOverdueAccount", isOverdueAccount);
		json.put("BranchId", branchId);
		json.put("QueryType", queryType);
		json.put("SearchKeyword", searchKeyword);
		json.put("ClassId", classId);
		json.put("IsPay", isPay);
		json.put("Remark", remark);
		json.put("PageIndex", pageIndex);
		json.put("PageSize", pageSize);
		json.put("AccountState", accountState);
		json.put("StartDate", startDate);
		json.put("EndDate", endDate);
		json.put("State", state);
		json.put("CSId", contactId);
		json.put("ShowStop", showStop);
		request(ACT_QueryReceivePayables, json);
	}

	/** Query running account (ACT_QueryRunningAccount). */
	public void queryRunningAccount(String loginBranchId, String searchType, String accountType, String writeBack, String searchKey, String startDate, String endDate, String userId, String branchId, String accountId, String callId, int pageIndex, int pageSize) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("LoginBranchId", loginBranchId);
		json.put("SearchType", searchType);
		json.put("AccountType", accountType);
		json.put("WriteBack", writeBack);
		json.put("SearchKey", searchKey);
		json.put("StartDate", startDate);
		json.put("EndDate", endDate);
		json.put("UserId", userId);
		json.put("BranchId", branchId);
		json.put("AccountId", accountId);
		json.put("CallId", callId);
		json.put("PageIndex", pageIndex);
		json.put("PageSize", pageSize);
		request(ACT_QueryRunningAccount, json);
	}

	/** Query t card info (ACT_QueryTCardInfo). */
	public void queryTCardInfo(String cardType) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("CardType", cardType);
		request(ACT_QueryTCardInfo, json);
	}

	/** Remove notice (ACT_RemoveNotice). */
	public void removeNotice(String noticeId) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("NoticeId", noticeId);
		request(ACT_RemoveNotice, json);
	}

	/** Remove project (ACT_Project_RemoveProject). */
	public void removeProject(String projectId) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("ProjectId", projectId);
		request(ACT_Project_RemoveProject, json);
	}

	/** Remove promotion (ACT_RemovePromotion). */
	public void removePromotion(String activityId, String activityType) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("ActivityId", activityId);
		json.put("ActivityType", activityType);
		request(ACT_RemovePromotion, json);
	}

	/** Remove receive pay (ACT_removeReceivePay). */
	public void removeReceivePay(String isPayMode, String busiId) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("IsPayMode", isPayMode);
		json.put("BusiId", busiId);
		request(ACT_removeReceivePay, json);
	}

	/** Save income and pay (ACT_SaveIncomeAndPay). */
	public void saveIncomeAndPay(String branchId, String capitalNo, String amt, String remark, String busiDate, String contactId, String sobId, String projectId, String userId, String isIncome, String operateUserId, String accountId, String imageUrl) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("BranchId", branchId);
		json.put("CapitalNo", capitalNo);
		json.put("Amt", amt);
		json.put("Remark", remark);
		json.put("BusiDate", busiDate);
		json.put("ContactId", contactId);
		json.put("SOBId", sobId);
		json.put("ProjectId", projectId);
		json.put("UserId", userId);
		json.put("IsIncome", isIncome);
		json.put("OperateUserId", operateUserId);
		json.put("AccountId", accountId);
		json.put("ImageUrl", imageUrl);
		request(ACT_SaveIncomeAndPay, json);
	}

	/** Save project (ACT_Project_SaveProject). */
	public void saveProject(String projectId, String projectName, String isin, String remark, String oPerName, String oPerId, String sobId) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("ProjectId", projectId);
		json.put("ProjectName", projectName);
		json.put("Isin", isin);
		json.put("Remark", remark);
		json.put("OPerName", oPerName);
		json.put("OPerId", oPerId);
		json.put("SOBId", sobId);
		request(ACT_Project_SaveProject, json);
	}

	/** Save promotion (ACT_SavePromotion). */
	public void savePromotion(String finalProductId, String number, String activityType, String activityState, String startDate, String finalEnd, String remarks, String finalImgCode, String isAd, JSONArray listData, String title) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("FinalProductId", finalProductId);
		json.put("Number", number);
		json.put("ActivityType", activityType);
		json.put("ActivityState", activityState);
		json.put("StartDate", startDate);
		json.put("FinalEnd", finalEnd);
		json.put("Remarks", remarks);
		json.put("FinalImgCode", finalImgCode);
		json.put("IsAd", isAd);
		json.put("ListData", listData);
		json.put("Title", title);
		request(ACT_SavePromotion, json);
	}

	/** Save receive or pay (ACT_SaveReceivePayables). */
	public void saveReceiveOrPay(String busiDate, String handlerUserId, String isPayMode, String selectedId, CharSequence contactSpinner, String shouldMoney, String receiveMoney, String accountId, String remark, String preferentialMoney, CharSequence billNoInput, String branchId, String clearedAmount, JSONArray billArray, String imageURL) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("BusiDate", busiDate);
		json.put("HandlerUserId", handlerUserId);
		json.put("IsPayMode", isPayMode);
		json.put("SelectedId", selectedId);
		json.put("ContactSpinner", contactSpinner == null ? null : contactSpinner.toString());
		json.put("ShouldMoney", shouldMoney);
		json.put("ReceiveMoney", receiveMoney);
		json.put("AccountId", accountId);
		json.put("Remark", remark);
		json.put("PreferentialMoney", preferentialMoney);
		json.put("BillNoInput", billNoInput == null ? null : billNoInput.toString());
		json.put("BranchId", branchId);
		json.put("ClearedAmount", clearedAmount);
		json.put("BillArray", billArray);
		json.put("ImageURL", imageURL);
		request(ACT_SaveReceivePayables, json);
	}

	/** Update promotion state (ACT_UpdatePromotionState). */
	public void updatePromotionState(String activityId, String activityType, String activityNo, String activityState) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("ActivityId", activityId);
		json.put("ActivityType", activityType);
		json.put("ActivityNo", activityNo);
		json.put("ActivityState", activityState);
		request(ACT_UpdatePromotionState, json);
	}

	/** Write back (ACT_IncomeAndPay_WriteBack). */
	public void writeBack(String billId) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("BillId", billId);
		request(ACT_IncomeAndPay_WriteBack, json);
	}
}
