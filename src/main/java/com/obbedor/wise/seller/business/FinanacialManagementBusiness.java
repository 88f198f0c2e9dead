/*
 * Builds the requests for the money screens. Each public method hands post() an action constant
 * followed by alternating key and value arguments, so every server field name sits just before its
 * value. The class keeps no fields of its own, and no method depends on another having run first.
 * The ACT_ string values are what tie each request to its reply. Most arguments are long runs of
 * String, so swapped arguments still compile and show up only in what the server receives.
 */
package com.obbedor.wise.seller.business;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.business.BaseBusiness;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Money: receipts and payments, income and expense, running account, projects, promotions and notices.
 * Each method posts its parameters to the back-end action named by its ACT_ constant;
 * the answer comes back to the screen's handle() under that action name.
 */
public class FinanacialManagementBusiness extends BaseBusiness {

	/**
	 * Action values come in three forms: a FinanacialManagementBusiness. prefix, a
	 * tenementBusiness. prefix, or a bare name. A constant's name and its value often differ:
	 * ACT_IncomeAndPay_QueryInComeAndPayById holds
	 * tenementBusiness.IncomeAndPay_QueryInComeAndPayById. Code that matches replies should
	 * therefore compare against these constants, not retyped strings.
	 */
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
	/**
	 * Unlike its neighbours, this value has no class prefix, so only the bare name sets it apart
	 * from other actions.
	 */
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

	/**
	 * The activity goes to BaseBusiness and is the screen whose handle() receives the replies to
	 * this object's posts.
	 */
	public FinanacialManagementBusiness(BaseActivity act) {
		super(act);
	}

	/**
	 * All four values are passed on as given, and the reply comes back as
	 * ACT_Capital_GetHasWarehousePerm. That name is distinct from ACT_Capital_CapitalDetail,
	 * although both share the same prefix.
	 */
	public void getHasWarehousePerm(String busiType, String busiId, String busiNo, String writeBack) throws JSONException {
		post(ACT_Capital_GetHasWarehousePerm, "BusiType", busiType, "BusiId", busiId, "BusiNo", busiNo,
				"WriteBack", writeBack);
	}

	/**
	 * sobId is sent under the key SOBId, the same key that saveIncomeAndPay and saveProject use
	 * for their own sobId.
	 */
	public void queryBillNoByType(String type, String contactId, String sobId) throws JSONException {
		post(ACT_QueryBillNoByType, "Type", type, "ContactId", contactId, "SOBId", sobId);
	}

	public void queryCapitalDetailById(String busiId) throws JSONException {
		post(ACT_Capital_CapitalDetail, "BusiId", busiId);
	}

	/**
	 * BillId is also the only key that writeBack sends, so an id loaded here can be passed
	 * straight to writeBack.
	 */
	public void queryInComeAndPayById(String billId) throws JSONException {
		post(ACT_IncomeAndPay_QueryInComeAndPayById, "BillId", billId);
	}

	/**
	 * Fourteen values are sent in parameter order. StartDate/EndDate and
	 * StartCreateDate/EndCreateDate are two separate ranges, and since all four are String they
	 * are easy to swap. pageIndex and pageSize are passed as int values.
	 */
	public void queryIncomeAndPay(String isWriteBack, String remark, String typeName, String branchId, String accountName, String operator, String createUser, String startDate, String endDate, String queryType, String startCreateDate, String endCreateDate, int pageIndex, int pageSize) throws JSONException {
		post(ACT_QueryIncomeAndPay, "IsWriteBack", isWriteBack, "Remark", remark, "TypeName", typeName,
				"BranchId", branchId, "AccountName", accountName, "Operator", operator, "CreateUser", createUser,
				"StartDate", startDate, "EndDate", endDate, "QueryType", queryType, "StartCreateDate", startCreateDate,
				"EndCreateDate", endCreateDate, "PageIndex", pageIndex, "PageSize", pageSize);
	}

	public void queryPTSaleList(String ptId, int pageIndex, int pageSize) throws JSONException {
		post(ACT_QueryPTSaleList, "PTId", ptId, "PageIndex", pageIndex, "PageSize", pageSize);
	}

	public void queryNoticeById(String noticeId) throws JSONException {
		post(ACT_QueryNoticeById, "NoticeId", noticeId);
	}

	/**
	 * noticeId is sent as given, next to the title and content; this method itself draws no line
	 * between a new notice and an existing one.
	 */
	public void saveNotice(String noticeId, String noticeTitle, String noticeContent) throws JSONException {
		post(ACT_SaveNotice, "NoticeId", noticeId, "NoticeTitle", noticeTitle, "NoticeContent", noticeContent);
	}

	public void queryNoticeList(int pageIndex, int pageSize) throws JSONException {
		post(ACT_QueryNoticeList, "PageIndex", pageIndex, "PageSize", pageSize);
	}

	public void queryProject(String projectType, int pageIndex, int pageSize) throws JSONException {
		post(ACT_Project_QueryProject, "ProjectType", projectType, "PageIndex", pageIndex, "PageSize", pageSize);
	}

	public void queryProjectById(String projectId) throws JSONException {
		post(ACT_Project_QueryProjectById, "ProjectId", projectId);
	}

	/**
	 * The method posts ACT_QueryProductActivityById, so its reply arrives under that name and not
	 * under a promotion-named action. removePromotion sends the same ActivityId/ActivityType pair.
	 */
	public void queryPromotionDetail(String activityId, String activityType) throws JSONException {
		post(ACT_QueryProductActivityById, "ActivityId", activityId, "ActivityType", activityType);
	}

	/**
	 * Eleven filter strings are followed by the two int paging values. The three date ranges are
	 * positional String pairs (StartDate/EndDate and UpdateStartDate/UpdateEndDate), so mixing
	 * them up still compiles.
	 */
	public void queryPromotionList(String queryMode, String state, String searchKeyword, String startDate, String endDate, String updateStartDate, String updateEndDate, String promotionName, String productName, String promotionCode, String activityType, int pageIndex, int pageSize) throws JSONException {
		post(ACT_QueryPromotionList, "QueryMode", queryMode, "State", state, "SearchKeyword", searchKeyword,
				"StartDate", startDate, "EndDate", endDate, "UpdateStartDate", updateStartDate,
				"UpdateEndDate", updateEndDate, "PromotionName", promotionName, "ProductName", productName,
				"PromotionCode", promotionCode, "ActivityType", activityType, "PageIndex", pageIndex,
				"PageSize", pageSize);
	}

	/**
	 * busiId comes before isPayMode here, while removeReceivePay takes them in the opposite order.
	 * Both are String, so a swap at either call site compiles silently.
	 */
	public void queryReceiveAndPayDetail(String busiId, String isPayMode) throws JSONException {
		post(ACT_detailReceivePay, "BusiId", busiId, "IsPayMode", isPayMode);
	}

	/**
	 * csName goes under the key CsName, which differs in case from CSId in the same request.
	 */
	public void queryReceivePayByCSId(String csId, String type, String csName) throws JSONException {
		post(ACT_ReceivePay_QueryReceivePayByCSId, "CSId", csId, "Type", type, "CsName", csName);
	}

	public void queryReceivePayReceiveAmt(String selectedId, String relateName, String personType) throws JSONException {
		post(ACT_queryReceivePayReceiveAmt, "SelectedId", selectedId, "RelateName", relateName,
				"PersonType", personType);
	}

	/**
	 * pageIndex and pageSize sit in the middle of this list, right after remark, not at the end as
	 * in most query methods. contactId is sent under the key CSId, not ContactId.
	 */
	public void queryReceivePayables(String isOverdueAccount, String branchId, String queryType, String searchKeyword, String classId, String isPay, String remark, int pageIndex, int pageSize, String accountState, String startDate, String endDate, String state, String contactId, String showStop) throws JSONException {
		post(ACT_QueryReceivePayables, "IsOverdueAccount", isOverdueAccount, "BranchId", branchId,
				"QueryType", queryType, "SearchKeyword", searchKeyword, "ClassId", classId, "IsPay", isPay,
				"Remark", remark, "PageIndex", pageIndex, "PageSize", pageSize, "AccountState", accountState,
				"StartDate", startDate, "EndDate", endDate, "State", state, "CSId", contactId, "ShowStop", showStop);
	}

	/**
	 * Both loginBranchId and branchId are sent, as LoginBranchId and BranchId, so the branch
	 * logged into and the branch filtered on are separate values.
	 */
	public void queryRunningAccount(String loginBranchId, String searchType, String accountType, String writeBack, String searchKey, String startDate, String endDate, String userId, String branchId, String accountId, String callId, int pageIndex, int pageSize) throws JSONException {
		post(ACT_QueryRunningAccount, "LoginBranchId", loginBranchId, "SearchType", searchType,
				"AccountType", accountType, "WriteBack", writeBack, "SearchKey", searchKey, "StartDate", startDate,
				"EndDate", endDate, "UserId", userId, "BranchId", branchId, "AccountId", accountId, "CallId", callId,
				"PageIndex", pageIndex, "PageSize", pageSize);
	}

	public void queryTCardInfo(String cardType) throws JSONException {
		post(ACT_QueryTCardInfo, "CardType", cardType);
	}

	public void removeNotice(String noticeId) throws JSONException {
		post(ACT_RemoveNotice, "NoticeId", noticeId);
	}

	public void removeProject(String projectId) throws JSONException {
		post(ACT_Project_RemoveProject, "ProjectId", projectId);
	}

	public void removePromotion(String activityId, String activityType) throws JSONException {
		post(ACT_RemovePromotion, "ActivityId", activityId, "ActivityType", activityType);
	}

	/**
	 * The argument order is isPayMode then busiId, the reverse of queryReceiveAndPayDetail.
	 */
	public void removeReceivePay(String isPayMode, String busiId) throws JSONException {
		post(ACT_removeReceivePay, "IsPayMode", isPayMode, "BusiId", busiId);
	}

	/**
	 * amt is a String and is passed as typed, with no parsing or range check here. userId and
	 * operateUserId are separate keys (UserId and OperateUserId).
	 */
	public void saveIncomeAndPay(String branchId, String capitalNo, String amt, String remark, String busiDate, String contactId, String sobId, String projectId, String userId, String isIncome, String operateUserId, String accountId, String imageUrl) throws JSONException {
		post(ACT_SaveIncomeAndPay, "BranchId", branchId, "CapitalNo", capitalNo, "Amt", amt, "Remark", remark,
				"BusiDate", busiDate, "ContactId", contactId, "SOBId", sobId, "ProjectId", projectId, "UserId", userId,
				"IsIncome", isIncome, "OperateUserId", operateUserId, "AccountId", accountId, "ImageUrl", imageUrl);
	}

	/**
	 * The keys copy the parameter spelling, so oPerName goes as OPerName and isin as Isin.
	 * Renaming a parameter leaves the request unchanged, but editing a key string changes what the
	 * server receives.
	 */
	public void saveProject(String projectId, String projectName, String isin, String remark, String oPerName, String oPerId, String sobId) throws JSONException {
		post(ACT_Project_SaveProject, "ProjectId", projectId, "ProjectName", projectName, "Isin", isin,
				"Remark", remark, "OPerName", oPerName, "OPerId", oPerId, "SOBId", sobId);
	}

	/**
	 * listData is handed to post() as the JSONArray received, with no null check or conversion.
	 */
	public void savePromotion(String finalProductId, String number, String activityType, String activityState, String startDate, String finalEnd, String remarks, String finalImgCode, String isAd, JSONArray listData, String title) throws JSONException {
		post(ACT_SavePromotion, "FinalProductId", finalProductId, "Number", number, "ActivityType", activityType,
				"ActivityState", activityState, "StartDate", startDate, "FinalEnd", finalEnd, "Remarks", remarks,
				"FinalImgCode", finalImgCode, "IsAd", isAd, "ListData", listData, "Title", title);
	}

	/**
	 * The two CharSequence arguments are turned into String with toString(), and a null one is
	 * sent as null instead of throwing NullPointerException. billArray is passed through
	 * untouched.
	 */
	public void saveReceiveOrPay(String busiDate, String handlerUserId, String isPayMode, String selectedId, CharSequence contactSpinner, String shouldMoney, String receiveMoney, String accountId, String remark, String preferentialMoney, CharSequence billNoInput, String branchId, String clearedAmount, JSONArray billArray, String imageURL) throws JSONException {
		post(ACT_SaveReceivePayables, "BusiDate", busiDate, "HandlerUserId", handlerUserId, "IsPayMode", isPayMode,
				"SelectedId", selectedId, "ContactSpinner", contactSpinner == null ? null : contactSpinner.toString(),
				"ShouldMoney", shouldMoney, "ReceiveMoney", receiveMoney, "AccountId", accountId, "Remark", remark,
				"PreferentialMoney", preferentialMoney,
				"BillNoInput", billNoInput == null ? null : billNoInput.toString(), "BranchId", branchId,
				"ClearedAmount", clearedAmount, "BillArray", billArray, "ImageURL", imageURL);
	}

	/**
	 * activityNo is sent along with the ActivityId/ActivityType pair that removePromotion and
	 * queryPromotionDetail use.
	 */
	public void updatePromotionState(String activityId, String activityType, String activityNo, String activityState) throws JSONException {
		post(ACT_UpdatePromotionState, "ActivityId", activityId, "ActivityType", activityType, "ActivityNo", activityNo,
				"ActivityState", activityState);
	}

	public void writeBack(String billId) throws JSONException {
		post(ACT_IncomeAndPay_WriteBack, "BillId", billId);
	}
}
