/*
 * Builds customer and customer-class requests as alternating name/value arguments to post. Six
 * actions each have two names, an ACT_ one and a bare one holding the same string, so a handler
 * comparing against either matches the same answer. The customer list query has three overloads:
 * the shortest delegates with salesMenId null, and the longest adds WithCount but takes salesMenId
 * and businessUser in the opposite order. The two save overloads also differ by position: the
 * eighteenth argument is sent as UserId in one and as BranchId in the other.
 */
package com.obbedor.wise.seller.business;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.business.BaseBusiness;

import org.json.JSONException;

/**
 * Customers and customer classes.
 * Each method posts its parameters to the back-end action named by its ACT_ constant;
 * the answer comes back to the screen's handle() under that action name.
 */
public class CustomBusiness extends BaseBusiness {

	/**
	 * Answers are matched by the action values, not the constant names. For example,
	 * ACT_QueryCustom and QueryCustom both hold CustomBusiness.QueryCustom.
	 */
	public static final String ACT_QueryCustom = "CustomBusiness.QueryCustom";
	public static final String ACT_QueryCustomClassByParentClassId = "CustomBusiness.ACT_QueryCustomClassByParentClassId";
	public static final String ACT_QueryCustomDetail = "CustomBusiness.QueryCustomDetail";
	public static final String ACT_QueryGeneralAPInfo = "CustomBusiness.ACT_QueryGeneralAPInfo";
	public static final String ACT_QueryGlobalAPState = "CustomBusiness.ACT_QueryGlobalAPState";
	public static final String ACT_QueryInitCustom = "CustomBusiness.ACT_QueryInitCustom";
	public static final String ACT_QueryNoAuditCustomDetail = "CustomBusiness.QueryNoAuditCustomDetail";
	public static final String ACT_QueryOrderPlusCustom = "CustomBusiness.ACT_QueryOrderPlusCustom";
	public static final String ACT_RemoveCustom = "CustomBusiness.removeCustom";
	public static final String ACT_RemoveCustomerClass = "CustomBusiness.ACT_RemoveCustomerClass";
	public static final String ACT_SaveCustomerClass = "CustomBusiness.ACT_SaveCustomerClass";
	public static final String ACT_StopCustom = "CustomBusiness.stopCustom";
	public static final String ACT_saveCustom = "CustomBusiness.saveCustom";
	/**
	 * These six repeat the values of ACT_QueryCustom, ACT_QueryCustomDetail,
	 * ACT_QueryNoAuditCustomDetail, ACT_RemoveCustom, ACT_saveCustom and ACT_StopCustom. Changing
	 * one without its twin splits handlers that use different names.
	 */
	public static final String QueryCustom = "CustomBusiness.QueryCustom";
	public static final String QueryCustomDetail = "CustomBusiness.QueryCustomDetail";
	public static final String QueryNoAuditCustomDetail = "CustomBusiness.QueryNoAuditCustomDetail";
	/**
	 * A field may share the name of the removeCustom method because Java keeps fields and methods
	 * in separate namespaces.
	 */
	public static final String removeCustom = "CustomBusiness.removeCustom";
	public static final String saveCustom = "CustomBusiness.saveCustom";
	public static final String stopCustom = "CustomBusiness.stopCustom";

	public CustomBusiness(BaseActivity act) {
		super(act);
	}

	/**
	 * Delegates to the overload below with salesMenId null, so SalesMenId is still sent, with a
	 * null value.
	 */
	public void queryCustom(String isAudit, String branchId, String searchbranchId, String selectContactBranch, String superiorBranchId, String shareState, String queryType, String searchValue, String classId, String remark, String code, String customName, String link, String tel, String address, String email, String operatorId, String sobId, int pageIndex, int pageSize, String relateId, String showRelate, String stopSearch, String orderFlag, String orderType, String customLevel, String internetShop, String businessUser) throws JSONException {
		queryCustom(isAudit, branchId, searchbranchId, selectContactBranch, superiorBranchId, shareState, queryType,
				searchValue, classId, remark, code, customName, link, tel, address, email, operatorId, sobId, pageIndex,
				pageSize, relateId, showRelate, stopSearch, orderFlag, orderType, customLevel, internetShop,
				businessUser, null);
	}

	/**
	 * Takes twenty-nine positional arguments, mostly strings passed unchanged. pageIndex and
	 * pageSize are the only ints, and salesMenId comes last.
	 */
	public void queryCustom(String isAudit, String branchId, String searchbranchId, String selectContactBranch, String superiorBranchId, String shareState, String queryType, String searchValue, String classId, String remark, String code, String customName, String link, String tel, String address, String email, String operatorId, String sobId, int pageIndex, int pageSize, String relateId, String showRelate, String stopSearch, String orderFlag, String orderType, String customLevel, String internetShop, String businessUser, String salesMenId) throws JSONException {
		post(ACT_QueryCustom, "IsAudit", isAudit, "BranchId", branchId, "SearchbranchId", searchbranchId,
				"SelectContactBranch", selectContactBranch, "SuperiorBranchId", superiorBranchId,
				"ShareState", shareState, "QueryType", queryType, "SearchValue", searchValue, "ClassId", classId,
				"Remark", remark, "Code", code, "CustomName", customName, "Link", link, "Tel", tel, "Address", address,
				"Email", email, "OperatorId", operatorId, "SOBId", sobId, "PageIndex", pageIndex, "PageSize", pageSize,
				"RelateId", relateId, "ShowRelate", showRelate, "StopSearch", stopSearch, "OrderFlag", orderFlag,
				"OrderType", orderType, "CustomLevel", customLevel, "InternetShop", internetShop,
				"BusinessUser", businessUser, "SalesMenId", salesMenId);
	}

	/**
	 * Sends the same keys as above plus WithCount, but salesMenId now comes before businessUser.
	 * Moving a call between the two overloads without swapping those arguments sends each value
	 * under the other's key.
	 */
	public void queryCustom(String isAudit, String branchId, String searchbranchId, String selectContactBranch, String superiorBranchId, String shareState, String queryType, String searchValue, String classId, String remark, String code, String customName, String link, String tel, String address, String email, String operatorId, String sobId, int pageIndex, int pageSize, String relateId, String showRelate, String stopSearch, String orderFlag, String orderType, String customLevel, String internetShop, String salesMenId, String businessUser, boolean withCount) throws JSONException {
		post(ACT_QueryCustom, "IsAudit", isAudit, "BranchId", branchId, "SearchbranchId", searchbranchId,
				"SelectContactBranch", selectContactBranch, "SuperiorBranchId", superiorBranchId,
				"ShareState", shareState, "QueryType", queryType, "SearchValue", searchValue, "ClassId", classId,
				"Remark", remark, "Code", code, "CustomName", customName, "Link", link, "Tel", tel, "Address", address,
				"Email", email, "OperatorId", operatorId, "SOBId", sobId, "PageIndex", pageIndex, "PageSize", pageSize,
				"RelateId", relateId, "ShowRelate", showRelate, "StopSearch", stopSearch, "OrderFlag", orderFlag,
				"OrderType", orderType, "CustomLevel", customLevel, "InternetShop", internetShop,
				"SalesMenId", salesMenId, "BusinessUser", businessUser, "WithCount", withCount);
	}

	/**
	 * Pages through classes by ParentClassId; pageIndex and pageSize are sent as ints.
	 */
	public void queryCustomClassByParentId(String parentClassId, int pageIndex, int pageSize) throws JSONException {
		post(ACT_QueryCustomClassByParentClassId, "ParentClassId", parentClassId, "PageIndex", pageIndex,
				"PageSize", pageSize);
	}

	/**
	 * The detail query keys by ClientId, while the no-audit variant below keys by UserLoginName.
	 */
	public void queryCustomDetail(String clientId) throws JSONException {
		post(ACT_QueryCustomDetail, "ClientId", clientId);
	}

	/**
	 * Posts the action with no parameters.
	 */
	public void queryGeneralAPInfo() throws JSONException {
		post(ACT_QueryGeneralAPInfo);
	}

	/**
	 * Uses postLenient, so unlike its neighbour it declares no JSONException.
	 */
	public void queryGlobalAPState() {
		postLenient(ACT_QueryGlobalAPState);
	}

	/**
	 * Same paging shape as the class query, keyed by SearchKeyword.
	 */
	public void queryInitCustom(String searchKeyword, int pageIndex, int pageSize) throws JSONException {
		post(ACT_QueryInitCustom, "SearchKeyword", searchKeyword, "PageIndex", pageIndex, "PageSize", pageSize);
	}

	public void queryNoAuditCustomDetail(String userLoginName) throws JSONException {
		post(ACT_QueryNoAuditCustomDetail, "UserLoginName", userLoginName);
	}

	/**
	 * Much like queryCustom, but with its own key names: QueryBranchId, QueryMode, Name, UserId,
	 * StopState, SortField and Sort replace the keys queryCustom sends for those positions.
	 */
	public void queryOrderPlusCustom(String branchId, String queryBranchId, String selectContactBranch, String superiorBranchId, String shareState, String queryMode, String searchValue, String classId, String remark, String code, String name, String link, String tel, String address, String email, String userId, String sobId, int pageIndex, int pageSize, String relateId, String showRelate, String stopState, String sortField, String sort) throws JSONException {
		post(ACT_QueryOrderPlusCustom, "BranchId", branchId, "QueryBranchId", queryBranchId,
				"SelectContactBranch", selectContactBranch, "SuperiorBranchId", superiorBranchId,
				"ShareState", shareState, "QueryMode", queryMode, "SearchValue", searchValue, "ClassId", classId,
				"Remark", remark, "Code", code, "Name", name, "Link", link, "Tel", tel, "Address", address,
				"Email", email, "UserId", userId, "SOBId", sobId, "PageIndex", pageIndex, "PageSize", pageSize,
				"RelateId", relateId, "ShowRelate", showRelate, "StopState", stopState, "SortField", sortField,
				"Sort", sort);
	}

	/**
	 * Removal is keyed by RecordId, while stopCustom uses CustomId and queryCustomDetail uses
	 * ClientId.
	 */
	public void removeCustom(String recordId) throws JSONException {
		post(ACT_RemoveCustom, "RecordId", recordId);
	}

	/**
	 * Sends ClassId, whereas saveCustomClass names the class it edits under EditingClassId.
	 */
	public void removeCustomClass(String classId) throws JSONException {
		post(ACT_RemoveCustomerClass, "ClassId", classId);
	}

	/**
	 * Sends the eighteenth argument as UserId. businessSelect2 is a CharSequence turned into a
	 * String, with null kept as null, and stopFlag goes as an int.
	 */
	public void saveCustom(String clientId, String name, String code, String classId, String relatedId, String defaultOption, String sharedFlag, String initAmt, String comTel, String link, String tel, String fax, String email, String zipCode, String qq, String addr, String remark, String userId, String sobId, String orgId, String defaultBuid, String isAPOption, String apType, String accountPeriod, String accountStartTime, String accountSettleTime, String apCreditLimit, int stopFlag, String customLevelId, String customLevelName, String examineFlag, String relatedClientId, String relatedClientName, String businessSelect, CharSequence businessSelect2, String loginName, String orderPlusUserId) throws JSONException {
		post(ACT_saveCustom, "ClientId", clientId, "Name", name, "Code", code, "ClassId", classId,
				"RelatedId", relatedId, "DefaultOption", defaultOption, "SharedFlag", sharedFlag, "InitAmt", initAmt,
				"ComTel", comTel, "Link", link, "Tel", tel, "Fax", fax, "Email", email, "ZipCode", zipCode, "Qq", qq,
				"Addr", addr, "Remark", remark, "UserId", userId, "SOBId", sobId, "OrgId", orgId,
				"DefaultBuid", defaultBuid, "IsAPOption", isAPOption, "ApType", apType, "AccountPeriod", accountPeriod,
				"AccountStartTime", accountStartTime, "AccountSettleTime", accountSettleTime,
				"ApCreditLimit", apCreditLimit, "StopFlag", stopFlag, "CustomLevelId", customLevelId,
				"CustomLevelName", customLevelName, "ExamineFlag", examineFlag, "RelatedClientId", relatedClientId,
				"RelatedClientName", relatedClientName, "BusinessSelect", businessSelect,
				"BusinessSelect2", businessSelect2 == null ? null : businessSelect2.toString(), "LoginName", loginName,
				"OrderPlusUserId", orderPlusUserId);
	}

	/**
	 * Sends the eighteenth argument as BranchId instead of UserId, and appends six fields, from Wx
	 * to ExternalUserId, that the shorter overload never sends.
	 */
	public void saveCustom(String clientId, String name, String code, String classId, String relatedId, String defaultOption, String sharedFlag, String initAmt, String comTel, String link, String tel, String fax, String email, String zipCode, String qq, String addr, String remark, String branchId, String sobId, String orgId, String defaultBuid, String isAPOption, String apType, String accountPeriod, String accountStartTime, String accountSettleTime, String apCreditLimit, int stopFlag, String customLevelId, String customLevelName, String examineFlag, String relatedClientId, String relatedClientName, String businessSelect, CharSequence businessSelect2, String loginName, String orderPlusUserId, String wx, String loginName2, String password, String wxAccount, String unionId, String externalUserId) throws JSONException {
		post(ACT_saveCustom, "ClientId", clientId, "Name", name, "Code", code, "ClassId", classId,
				"RelatedId", relatedId, "DefaultOption", defaultOption, "SharedFlag", sharedFlag, "InitAmt", initAmt,
				"ComTel", comTel, "Link", link, "Tel", tel, "Fax", fax, "Email", email, "ZipCode", zipCode, "Qq", qq,
				"Addr", addr, "Remark", remark, "BranchId", branchId, "SOBId", sobId, "OrgId", orgId,
				"DefaultBuid", defaultBuid, "IsAPOption", isAPOption, "ApType", apType, "AccountPeriod", accountPeriod,
				"AccountStartTime", accountStartTime, "AccountSettleTime", accountSettleTime,
				"ApCreditLimit", apCreditLimit, "StopFlag", stopFlag, "CustomLevelId", customLevelId,
				"CustomLevelName", customLevelName, "ExamineFlag", examineFlag, "RelatedClientId", relatedClientId,
				"RelatedClientName", relatedClientName, "BusinessSelect", businessSelect,
				"BusinessSelect2", businessSelect2 == null ? null : businessSelect2.toString(), "LoginName", loginName,
				"OrderPlusUserId", orderPlusUserId, "Wx", wx, "LoginName2", loginName2, "Password", password,
				"WxAccount", wxAccount, "UnionId", unionId, "ExternalUserId", externalUserId);
	}

	/**
	 * Sends seven strings unchanged: editingClassId goes first under EditingClassId, followed by
	 * parentClassId under ParentClassId.
	 */
	public void saveCustomClass(String editingClassId, String parentClassId, String className, String contactId, String sobId, String branchId, String userId) throws JSONException {
		post(ACT_SaveCustomerClass, "EditingClassId", editingClassId, "ParentClassId", parentClassId,
				"ClassName", className, "ContactId", contactId, "SOBId", sobId, "BranchId", branchId, "UserId", userId);
	}

	/**
	 * customState is the first argument and customId the second. Both are strings, so swapping
	 * them still compiles.
	 */
	public void stopCustom(String customState, String customId) throws JSONException {
		post(ACT_StopCustom, "CustomState", customState, "CustomId", customId);
	}
}
