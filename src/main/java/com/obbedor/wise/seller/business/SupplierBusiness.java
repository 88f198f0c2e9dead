/*
 * Sends supplier and supplier-class requests to the back end. Each method takes its arguments in a
 * fixed order and hands them to the inherited post() as alternating key and value pairs, after the
 * matching action constant. Methods can be called in any order. No state is kept beyond the
 * activity given to the constructor.
 */
package com.obbedor.wise.seller.business;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.business.BaseBusiness;

import org.json.JSONException;

/**
 * Suppliers and supplier classes.
 * Each method posts its parameters to the back-end action named by its ACT_ constant;
 * the answer comes back to the screen's handle() under that action name.
 */
public class SupplierBusiness extends BaseBusiness {

	/**
	 * The action strings are the only link between a request and its answer. A screen that uses
	 * this class compares the action it receives against these constants, so a changed value must
	 * change in both places.
	 */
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

	/**
	 * The activity goes to BaseBusiness, which keeps it for post().
	 */
	public SupplierBusiness(BaseActivity act) {
		super(act);
	}

	public void editSupplier(String recordId) throws JSONException {
		post(ACT_EditSupplier, "RecordId", recordId);
	}

	/**
	 * PageIndex and PageSize are posted as ints, not strings. SearchKey goes as given, so null is
	 * passed on as null.
	 */
	public void queryInitSupplier(String searchKey, int pageIndex, int pageSize) throws JSONException {
		post(ACT_QueryInitSupplier, "SearchKey", searchKey, "PageIndex", pageIndex, "PageSize", pageSize);
	}

	/**
	 * The 22 arguments map one to one, in the same order, onto the keys below. Only pageIndex and
	 * pageSize are ints. The set-of-books id goes under "SOBId", and a misplaced argument would
	 * land under the wrong key without any error.
	 */
	public void querySupplier(String branchId, String userBranchId, String selectContactBranch, String superiorBranchId, String shareState, String queryType, String searchKeyword, String classId, String remark, String code, String name, String link, String tel, String contactId, String sobId, int pageIndex, int pageSize, String relateId, String showRelate, String isStop, String orderFlag, String orderType) throws JSONException {
		post(ACT_QuerySupplier, "BranchId", branchId, "UserBranchId", userBranchId,
				"SelectContactBranch", selectContactBranch, "SuperiorBranchId", superiorBranchId,
				"ShareState", shareState, "QueryType", queryType, "SearchKeyword", searchKeyword, "ClassId", classId,
				"Remark", remark, "Code", code, "Name", name, "Link", link, "Tel", tel, "ContactId", contactId,
				"SOBId", sobId, "PageIndex", pageIndex, "PageSize", pageSize, "RelateId", relateId,
				"ShowRelate", showRelate, "IsStop", isStop, "OrderFlag", orderFlag, "OrderType", orderType);
	}

	/**
	 * Looks a supplier up by "ContactId", the same key that querySupplier uses for its filter.
	 */
	public void querySupplierById(String contactId) throws JSONException {
		post(ACT_QuerySupplierById, "ContactId", contactId);
	}

	/**
	 * The method name says ParentId, but both the action and the key say ParentClassId. Only the
	 * key matters to the back end.
	 */
	public void querySupplierClassByParentId(String parentClassId, int pageIndex, int pageSize) throws JSONException {
		post(ACT_QuerySupplierClassByParentClassId, "ParentClassId", parentClassId, "PageIndex", pageIndex,
				"PageSize", pageSize);
	}

	/**
	 * The key is "RecordId", as in editSupplier, so the same id serves both calls.
	 */
	public void removeSupplier(String recordId) throws JSONException {
		post(ACT_RemoveSupplier, "RecordId", recordId);
	}

	/**
	 * Removes a class by "ClassId", the key that querySupplier uses to filter suppliers by class.
	 */
	public void removeSupplierClass(String classId) throws JSONException {
		post(ACT_RemoveSupplierClass, "ClassId", classId);
	}

	/**
	 * initAmt and every other amount or flag are posted as strings. Only stopStatus goes as an
	 * int, under "StopStatus".
	 */
	public void saveSupplier(String recordId, String name, String code, String customClassId, String relatedId, String defaultOption, String isShared, String initAmt, String comTel, String link, String tel, String fax, String email, String zipCode, String qq, String address, String remark, String userId, String sobId, String contactUserId, String branchId, int stopStatus) throws JSONException {
		post(ACT_SaveSupplier, "RecordId", recordId, "Name", name, "Code", code, "CustomClassId", customClassId,
				"RelatedId", relatedId, "DefaultOption", defaultOption, "IsShared", isShared, "InitAmt", initAmt,
				"ComTel", comTel, "Link", link, "Tel", tel, "Fax", fax, "Email", email, "ZipCode", zipCode, "Qq", qq,
				"Address", address, "Remark", remark, "UserId", userId, "SOBId", sobId, "ContactUserId", contactUserId,
				"BranchId", branchId, "StopStatus", stopStatus);
	}

	/**
	 * editingClassId names the class being edited, and parentClassId names the class it sits
	 * under. Each goes under its own key.
	 */
	public void saveSupplierClass(String editingClassId, String parentClassId, String className, String contactId, String sobId, String branchId, String userId) throws JSONException {
		post(ACT_SaveSupplierClass, "EditingClassId", editingClassId, "ParentClassId", parentClassId,
				"ClassName", className, "ContactId", contactId, "SOBId", sobId, "BranchId", branchId, "UserId", userId);
	}

	/**
	 * state is sent as a string under "State", and the supplier goes under "CustomId", not
	 * "ContactId" or "RecordId".
	 */
	public void stopSupplier(String state, String customId) throws JSONException {
		post(ACT_StopSupplier, "State", state, "CustomId", customId);
	}
}
