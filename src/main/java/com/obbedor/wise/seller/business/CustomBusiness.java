package com.obbedor.wise.seller.business;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.business.BaseBusiness;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Customers and customer classes.
 * Each method posts its parameters to the back-end action named by its ACT_ constant;
 * the answer comes back to the screen's handle() under that action name.
 */
public class CustomBusiness extends BaseBusiness {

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
	public static final String QueryCustom = "CustomBusiness.QueryCustom";
	public static final String QueryCustomDetail = "CustomBusiness.QueryCustomDetail";
	public static final String QueryNoAuditCustomDetail = "CustomBusiness.QueryNoAuditCustomDetail";
	public static final String removeCustom = "CustomBusiness.removeCustom";
	public static final String saveCustom = "CustomBusiness.saveCustom";
	public static final String stopCustom = "CustomBusiness.stopCustom";

	public CustomBusiness(BaseActivity act) {
		super(act);
	}

	/** Query custom (ACT_QueryCustom). */
	public void queryCustom(String isAudit, String branchId, String searchbranchId, String selectContactBranch, String superiorBranchId, String shareState, String queryType, String searchValue, String classId, String remark, String code, String customName, String link, String tel, String address, String email, String operatorId, String sobId, int pageIndex, int pageSize, String relateId, String showRelate, String stopSearch, String orderFlag, String orderType, String customLevel, String internetShop, String businessUser) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("IsAudit", isAudit);
		json.put("BranchId", branchId);
		json.put("SearchbranchId", searchbranchId);
		json.put("SelectContactBranch", selectContactBranch);
		json.put("SuperiorBranchId", superiorBranchId);
		json.put("ShareState", shareState);
		json.put("QueryType", queryType);
		json.put("SearchValue", searchValue);
		json.put("ClassId", classId);
		json.put("Remark", remark);
		json.put("Code", code);
		json.put("CustomName", customName);
		json.put("Link", link);
		json.put("Tel", tel);
		json.put("Address", address);
		json.put("Email", email);
		json.put("OperatorId", operatorId);
		json.put("SOBId", sobId);
		json.put("PageIndex", pageIndex);
		json.put("PageSize", pageSize);
		json.put("RelateId", relateId);
		json.put("ShowRelate", showRelate);
		json.put("StopSearch", stopSearch);
		json.put("OrderFlag", orderFlag);
		json.put("OrderType", orderType);
		json.put("CustomLevel", customLevel);
		json.put("InternetShop", internetShop);
		json.put("BusinessUser", businessUser);
		request(ACT_QueryCustom, json);
	}

	/** Query custom (ACT_QueryCustom). */
	public void queryCustom(String isAudit, String branchId, String searchbranchId, String selectContactBranch, String superiorBranchId, String shareState, String queryType, String searchValue, String classId, String remark, String code, String customName, String link, String tel, String address, String email, String operatorId, String sobId, int pageIndex, int pageSize, String relateId, String showRelate, String stopSearch, String orderFlag, String orderType, String customLevel, String internetShop, String businessUser, String salesMenId) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("IsAudit", isAudit);
		json.put("BranchId", branchId);
		json.put("SearchbranchId", searchbranchId);
		json.put("SelectContactBranch", selectContactBranch);
		json.put("SuperiorBranchId", superiorBranchId);
		json.put("ShareState", shareState);
		json.put("QueryType", queryType);
		json.put("SearchValue", searchValue);
		json.put("ClassId", classId);
		json.put("Remark", remark);
		json.put("Code", code);
		json.put("CustomName", customName);
		json.put("Link", link);
		json.put("Tel", tel);
		json.put("Address", address);
		json.put("Email", email);
		json.put("OperatorId", operatorId);
		json.put("SOBId", sobId);
		json.put("PageIndex", pageIndex);
		json.put("PageSize", pageSize);
		json.put("RelateId", relateId);
		json.put("ShowRelate", showRelate);
		json.put("StopSearch", stopSearch);
		json.put("OrderFlag", orderFlag);
		json.put("OrderType", orderType);
		json.put("CustomLevel", customLevel);
		json.put("InternetShop", internetShop);
		json.put("BusinessUser", businessUser);
		json.put("SalesMenId", salesMenId);
		request(ACT_QueryCustom, json);
	}

	/** Query custom (ACT_QueryCustom). */
	public void queryCustom(String isAudit, String branchId, String searchbranchId, String selectContactBranch, String superiorBranchId, String shareState, String queryType, String searchValue, String classId, String remark, String code, String customName, String link, String tel, String address, String email, String operatorId, String sobId, int pageIndex, int pageSize, String relateId, String showRelate, String stopSearch, String orderFlag, String orderType, String customLevel, String internetShop, String salesMenId, String businessUser, boolean withCount) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("IsAudit", isAudit);
		json.put("BranchId", branchId);
		json.put("SearchbranchId", searchbranchId);
		json.put("SelectContactBranch", selectContactBranch);
		json.put("SuperiorBranchId", superiorBranchId);
		json.put("ShareState", shareState);
		json.put("QueryType", queryType);
		json.put("SearchValue", searchValue);
		json.put("ClassId", classId);
		json.put("Remark", remark);
		json.put("Code", code);
		json.put("CustomName", customName);
		json.put("Link", link);
		json.put("Tel", tel);
		json.put("Address", address);
		json.put("Email", email);
		json.put("OperatorId", operatorId);
		json.put("SOBId", sobId);
		json.put("PageIndex", pageIndex);
		json.put("PageSize", pageSize);
		json.put("RelateId", relateId);
		json.put("ShowRelate", showRelate);
		json.put("StopSearch", stopSearch);
		json.put("OrderFlag", orderFlag);
		json.put("OrderType", orderType);
		json.put("CustomLevel", customLevel);
		json.put("InternetShop", internetShop);
		json.put("SalesMenId", salesMenId);
		json.put("BusinessUser", businessUser);
		json.put("WithCount", withCount);
		request(ACT_QueryCustom, json);
	}

	/** Query custom class by parent id (ACT_QueryCustomClassByParentClassId). */
	public void queryCustomClassByParentId(String parentClassId, int pageIndex, int pageSize) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("ParentClassId", parentClassId);
		json.put("PageIndex", pageIndex);
		json.put("PageSize", pageSize);
		request(ACT_QueryCustomClassByParentClassId, json);
	}

	/** Query custom detail (ACT_QueryCustomDetail). */
	public void queryCustomDetail(String clientId) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("ClientId", clientId);
		request(ACT_QueryCustomDetail, json);
	}

	/** Query general AP info (ACT_QueryGeneralAPInfo). */
	public void queryGeneralAPInfo() throws JSONException {
		JSONObject json = new JSONObject();
		request(ACT_QueryGeneralAPInfo, json);
	}

	/** Query global AP state (ACT_QueryGlobalAPState). */
	public void queryGlobalAPState() {
		JSONObject json = new JSONObject();
		request(ACT_QueryGlobalAPState, json);
	}

	/** Query init custom (ACT_QueryInitCustom). */
	public void queryInitCustom(String searchKeyword, int pageIndex, int pageSize) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("SearchKeyword", searchKeyword);
		json.put("PageIndex", pageIndex);
		json.put("PageSize", pageSize);
		request(ACT_QueryInitCustom, json);
	}

	/** Query no audit custom detail (ACT_QueryNoAuditCustomDetail). */
	public void queryNoAuditCustomDetail(String userLoginName) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("UserLoginName", userLoginName);
		request(ACT_QueryNoAuditCustomDetail, json);
	}

	/** Query order plus custom (ACT_QueryOrderPlusCustom). */
	public void queryOrderPlusCustom(String branchId, String queryBranchId, String selectContactBranch, String superiorBranchId, String shareState, String queryMode, String searchValue, String classId, String remark, String code, String name, String link, String tel, String address, String email, String userId, String sobId, int pageIndex, int pageSize, String relateId, String showRelate, String stopState, String sortField, String sort) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("BranchId", branchId);
		json.put("QueryBranchId", queryBranchId);
		json.put("SelectContactBranch", selectContactBranch);
		json.put("SuperiorBranchId", superiorBranchId);
		json.put("ShareState", shareState);
		json.put("QueryMode", queryMode);
		json.put("SearchValue", searchValue);
		json.put("ClassId", classId);
		json.put("Remark", remark);
		json.put("Code", code);
		json.put("Name", name);
		json.put("Link", link);
		json.put("Tel", tel);
		json.put("Address", address);
		json.put("Email", email);
		json.put("UserId", userId);
		json.put("SOBId", sobId);
		json.put("PageIndex", pageIndex);
		json.put("PageSize", pageSize);
		json.put("RelateId", relateId);
		json.put("ShowRelate", showRelate);
		json.put("StopState", stopState);
		json.put("SortField", sortField);
		json.put("Sort", sort);
		request(ACT_QueryOrderPlusCustom, json);
	}

	/** Remove custom (ACT_RemoveCustom). */
	public void removeCustom(String recordId) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("RecordId", recordId);
		request(ACT_RemoveCustom, json);
	}

	/** Remove custom class (ACT_RemoveCustomerClass). */
	public void removeCustomClass(String classId) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("ClassId", classId);
		request(ACT_RemoveCustomerClass, json);
	}

	/** Save custom (ACT_saveCustom). */
	public void saveCustom(String clientId, String name, String code, String classId, String relatedId, String defaultOption, String sharedFlag, String initAmt, String comTel, String link, String tel, String fax, String email, String zipCode, String qq, String addr, String remark, String userId, String sobId, String orgId, String defaultBuid, String isAPOption, String apType, String accountPeriod, String accountStartTime, String accountSettleTime, String apCreditLimit, int stopFlag, String customLevelId, String customLevelName, String examineFlag, String relatedClientId, String relatedClientName, String businessSelect, CharSequence businessSelect2, String loginName, String orderPlusUserId) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("ClientId", clientId);
		json.put("Name", name);
		json.put("Code", code);
		json.put("ClassId", classId);
		json.put("RelatedId", relatedId);
		json.put("DefaultOption", defaultOption);
		json.put("SharedFlag", sharedFlag);
		json.put("InitAmt", initAmt);
		json.put("ComTel", comTel);
		json.put("Link", link);
		json.put("Tel", tel);
		json.put("Fax", fax);
		json.put("Email", email);
		json.put("ZipCode", zipCode);
		json.put("Qq", qq);
		json.put("Addr", addr);
		json.put("Remark", remark);
		json.put("UserId", userId);
		json.put("SOBId", sobId);
		json.put("OrgId", orgId);
		json.put("DefaultBuid", defaultBuid);
		json.put("IsAPOption", isAPOption);
		json.put("ApType", apType);
		json.put("AccountPeriod", accountPeriod);
		json.put("AccountStartTime", accountStartTime);
		json.put("AccountSettleTime", accountSettleTime);
		json.put("ApCreditLimit", apCreditLimit);
		json.put("StopFlag", stopFlag);
		json.put("CustomLevelId", customLevelId);
		json.put("CustomLevelName", customLevelName);
		json.put("ExamineFlag", examineFlag);
		json.put("RelatedClientId", relatedClientId);
		json.put("RelatedClientName", relatedClientName);
		json.put("BusinessSelect", businessSelect);
		json.put("BusinessSelect2", businessSelect2 == null ? null : businessSelect2.toString());
		json.put("LoginName", loginName);
		json.put("OrderPlusUserId", orderPlusUserId);
		request(ACT_saveCustom, json);
	}

	/** Save custom (ACT_saveCustom). */
	public void saveCustom(String clientId, String name, String code, String classId, String relatedId, String defaultOption, String sharedFlag, String initAmt, String comTel, String link, String tel, String fax, String email, String zipCode, String qq, String addr, String remark, String branchId, String sobId, String orgId, String defaultBuid, String isAPOption, String apType, String accountPeriod, String accountStartTime, String accountSettleTime, String apCreditLimit, int stopFlag, String customLevelId, String customLevelName, String examineFlag, String relatedClientId, String relatedClientName, String businessSelect, CharSequence businessSelect2, String loginName, String orderPlusUserId, String wx, String loginName2, String password, String wxAccount, String unionId, String externalUserId) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("ClientId", clientId);
		json.put("Name", name);
		json.put("Code", code);
		json.put("ClassId", classId);
		json.put("RelatedId", relatedId);
		json.put("DefaultOption", defaultOption);
		json.put("SharedFlag", sharedFlag);
		json.put("InitAmt", initAmt);
		json.put("ComTel", comTel);
		json.put("Link", link);
		json.put("Tel", tel);
		json.put("Fax", fax);
		json.put("Email", email);
		json.put("ZipCode", zipCode);
		json.put("Qq", qq);
		json.put("Addr", addr);
		json.put("Remark", remark);
		json.put("BranchId", branchId);
		json.put("SOBId", sobId);
		json.put("OrgId", orgId);
		json.put("DefaultBuid", defaultBuid);
		json.put("IsAPOption", isAPOption);
		json.put("ApType", apType);
		json.put("AccountPeriod", accountPeriod);
		json.put("AccountStartTime", accountStartTime);
		json.put("AccountSettleTime", accountSettleTime);
		json.put("ApCreditLimit", apCreditLimit);
		json.put("StopFlag", stopFlag);
		json.put("CustomLevelId", customLevelId);
		json.put("CustomLevelName", customLevelName);
		json.put("ExamineFlag", examineFlag);
		json.put("RelatedClientId", relatedClientId);
		json.put("RelatedClientName", relatedClientName);
		json.put("BusinessSelect", businessSelect);
		json.put("BusinessSelect2", businessSelect2 == null ? null : businessSelect2.toString());
		json.put("LoginName", loginName);
		json.put("OrderPlusUserId", orderPlusUserId);
		json.put("Wx", wx);
		json.put("LoginName2", loginName2);
		json.put("Password", password);
		json.put("WxAccount", wxAccount);
		json.put("UnionId", unionId);
		json.put("ExternalUserId", externalUserId);
		request(ACT_saveCustom, json);
	}

	/** Save custom class (ACT_SaveCustomerClass). */
	public void saveCustomClass(String editingClassId, String parentClassId, String className, String contactId, String sobId, String branchId, String userId) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("EditingClassId", editingClassId);
		json.put("ParentClassId", parentClassId);
		json.put("ClassName", className);
		json.put("ContactId", contactId);
		json.put("SOBId", sobId);
		json.put("BranchId", branchId);
		json.put("UserId", userId);
		request(ACT_SaveCustomerClass, json);
	}

	/** Stop custom (ACT_StopCustom). */
	public void stopCustom(String customState, String customId) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("CustomState", customState);
		json.put("CustomId", customId);
		request(ACT_StopCustom, json);
	}
}
