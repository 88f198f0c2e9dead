package com.obbedor.wise.seller.business;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.business.BaseBusiness;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Suppliers and supplier classes.
 * Each method posts its parameters to the back-end action named by its ACT_ constant;
 * the answer comes back to the screen's handle() under that action name.
 */
public class SupplierBusiness extends BaseBusiness {

	public static final String ACT_EditSupplier = "SupplierBusiness.ACT_EditSupplier";
	public static final String ACT_QueryInitSupplier = "SupplierBusiness.ACT_QueryInitSupplier";
	public static final String ACT_QuerySupplier = "SupplierBusiness.ACT_QuerySupplier";
	public static final String ACT_QuerySupplierById = "SupplierBusiness.ACT_QuerySupplierById";
	public static final String ACT_QuerySupplierClassByParentClassId = "SupplierBusiness.ACT_QuerySupplierClassByParentClassId";
	public static final String ACT_RemoveSupplier = "SupplierBusiness.ACT_RemoveSupplier";
	public static final String ACT_RemoveSupplierClass = "SupplierBusiness.ACT_RemoveSupplierClass";
	public static final String ACT_SaveSupplier = "SupplierBusiness.ACT_SaveSupplier";
	public static final String ACT_SaveSupplierClass = "SupplierBusiness.ACT_SaveSupplierClass";
	public static final String ACT_StopSupplier = "SupplierBusiness.ACT_StopSupplier";

	public SupplierBusiness(BaseActivity act) {
		super(act);
	}

	/** Edit supplier (ACT_EditSupplier). */
	public void editSupplier(String recordId) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("RecordId", recordId);
		request(ACT_EditSupplier, json);
	}

	/** Query init supplier (ACT_QueryInitSupplier). */
	public void queryInitSupplier(String searchKey, int pageIndex, int pageSize) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("SearchKey", searchKey);
		json.put("PageIndex", pageIndex);
		json.put("PageSize", pageSize);
		request(ACT_QueryInitSupplier, json);
	}

	/** Query supplier (ACT_QuerySupplier). */
	public void querySupplier(String branchId, String userBranchId, String selectContactBranch, String superiorBranchId, String shareState, String queryType, String searchKeyword, String classId, String remark, String code, String name, String link, String tel, String contactId, String sobId, int pageIndex, int pageSize, String relateId, String showRelate, String isStop, String orderFlag, String orderType) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("BranchId", branchId);
		json.put("UserBranchId", userBranchId);
		json.put("SelectContactBranch", selectContactBranch);
		json.put("SuperiorBranchId", superiorBranchId);
		json.put("ShareState", shareState);
		json.put("QueryType", queryType);
		json.put("SearchKeyword", searchKeyword);
		json.put("ClassId", classId);
		json.put("Remark", remark);
		json.put("Code", code);
		json.put("Name", name);
		json.put("Link", link);
		json.put("Tel", tel);
		json.put("ContactId", contactId);
		json.put("SOBId", sobId);
		json.put("PageIndex", pageIndex);
		json.put("PageSize", pageSize);
		json.put("RelateId", relateId);
		json.put("ShowRelate", showRelate);
		json.put("IsStop", isStop);
		json.put("OrderFlag", orderFlag);
		json.put("OrderType", orderType);
		request(ACT_QuerySupplier, json);
	}

	/** Query supplier by id (ACT_QuerySupplierById). */
	public void querySupplierById(String contactId) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("ContactId", contactId);
		request(ACT_QuerySupplierById, json);
	}

	/** Query supplier class by parent id (ACT_QuerySupplierClassByParentClassId). */
	public void querySupplierClassByParentId(String parentClassId, int pageIndex, int pageSize) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("ParentClassId", parentClassId);
		json.put("PageIndex", pageIndex);
		json.put("PageSize", pageSize);
		request(ACT_QuerySupplierClassByParentClassId, json);
	}

	/** Remove supplier (ACT_RemoveSupplier). */
	public void removeSupplier(String recordId) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("RecordId", recordId);
		request(ACT_RemoveSupplier, json);
	}

	/** Remove supplier class (ACT_RemoveSupplierClass). */
	public void removeSupplierClass(String classId) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("ClassId", classId);
		request(ACT_RemoveSupplierClass, json);
	}

	/** Save supplier (ACT_SaveSupplier). */
	public void saveSupplier(String recordId, String name, String code, String customClassId, String relatedId, String defaultOption, String isShared, String initAmt, String comTel, String link, String tel, String fax, String email, String zipCode, String qq, String address, String remark, String userId, String sobId, String contactUserId, String branchId, int stopStatus) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("RecordId", recordId);
		json.put("Name", name);
		json.put("Code", code);
		json.put("CustomClassId", customClassId);
		json.put("RelatedId", relatedId);
		json.put("DefaultOption", defaultOption);
		json.put("IsShared", isShared);
		json.put("InitAmt", initAmt);
		json.put("ComTel", comTel);
		json.put("Link", link);
		json.put("Tel", tel);
		json.put("Fax", fax);
		json.put("Email", email);
		json.put("ZipCode", zipCode);
		json.put("Qq", qq);
		json.put("Address", address);
		json.put("Remark", remark);
		json.put("UserId", userId);
		json.put("SOBId", sobId);
		json.put("ContactUserId", contactUserId);
		json.put("BranchId", branchId);
		json.put("StopStatus", stopStatus);
		request(ACT_SaveSupplier, json);
	}

	/** Save supplier class (ACT_SaveSupplierClass). */
	public void saveSupplierClass(String editingClassId, String parentClassId, String className, String contactId, String sobId, String branchId, String userId) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("EditingClassId", editingClassId);
		json.put("ParentClassId", parentClassId);
		json.put("ClassName", className);
		json.put("ContactId", contactId);
		json.put("SOBId", sobId);
		json.put("BranchId", branchId);
		json.put("UserId", userId);
		request(ACT_SaveSupplierClass, json);
	}

	/** Stop supplier (ACT_StopSupplier). */
	public void stopSupplier(String state, String customId) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("State", state);
		json.put("CustomId", customId);
		request(ACT_StopSupplier, json);
	}
}
