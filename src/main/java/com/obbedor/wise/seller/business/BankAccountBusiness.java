package com.obbedor.wise.seller.business;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.business.BaseBusiness;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Bank/cash accounts and transfers between them.
 * Each method posts its parameters to the back-end action named by its ACT_ constant;
 * the answer comes back to the screen's handle() under that action name.
 */
public class BankAccountBusiness extends BaseBusiness {

	public static final String ACT_Account_QueryAccountById = "LoadBusiness.QueryAccountById";
	public static final String ACT_Account_QueryAccountCount = "LoadBusiness.QueryAccountCount";
	public static final String ACT_Account_QueryAccountList = "LoadBusiness.QueryAccountList";
	public static final String ACT_Account_QueryAccountTran = "LoadBusiness.QueryAccountTran";
	public static final String ACT_Account_QueryAccountTranList = "LoadBusiness.QueryAccountTranList";
	public static final String ACT_Account_QueryInitAccountList = "BankAccountBusiness.ACT_Account_QueryInitAccountList";
	public static final String ACT_Account_RemoveAccount = "LoadBusiness.RemoveAccount";
	public static final String ACT_Account_RemoveAccountTran = "LoadBusiness.RemoveAccountTran";
	public static final String ACT_Account_SaveAccount = "LoadBusiness.SaveAccount";
	public static final String ACT_Account_SaveAccountTran = "LoadBusiness.SaveAccountTran";
	public static final String ACT_AccountLis = "LoadBusiness.AccountLis";

	public BankAccountBusiness(BaseActivity act) {
		super(act);
	}

	/** Account list (ACT_AccountLis). */
	public void accountList(int accountType, int pageIndex, int pageSize, String searchKey, boolean showStop, boolean showInit, boolean showAll) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("AccountType", accountType);
		json.put("PageIndex", pageIndex);
		json.put("PageSize", pageSize);
		json.put("SearchKey", searchKey);
		json.put("ShowStop", showStop);
		json.put("ShowInit", showInit);
		json.put("ShowAll", showAll);
		request(ACT_AccountLis, json);
	}

	/** Query account by id (ACT_Account_QueryAccountById). */
	public void queryAccountById(String accountId) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("AccountId", accountId);
		request(ACT_Account_QueryAccountById, json);
	}

	/** Query account count (ACT_Account_QueryAccountCount). */
	public void queryAccountCount() throws JSONException {
		JSONObject json = new JSONObject();
		request(ACT_Account_QueryAccountCount, json);
	}

	/** Query account list (ACT_Account_QueryAccountList). */
	public void queryAccountList(String searchKeyword, String branchId, int pageIndex, int pageSize) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("SearchKeyword", searchKeyword);
		json.put("BranchId", branchId);
		json.put("PageIndex", pageIndex);
		json.put("PageSize", pageSize);
		request(ACT_Account_QueryAccountList, json);
	}

	/** Query account list (ACT_Account_QueryAccountList). */
	public void queryAccountList(int accountType, String searchValue, String branchId, int pageIndex, int pageSize) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("AccountType", accountType);
		json.put("SearchValue", searchValue);
		json.put("BranchId", branchId);
		json.put("PageIndex", pageIndex);
		json.put("PageSize", pageSize);
		request(ACT_Account_QueryAccountList, json);
	}

	/** Query account tran (ACT_Account_QueryAccountTran). */
	public void queryAccountTran(String tranId) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("TranId", tranId);
		request(ACT_Account_QueryAccountTran, json);
	}

	/** Query account tran list (ACT_Account_QueryAccountTranList). */
	public void queryAccountTranList(String searchKeyword, String contactId, String sobId, int pageIndex, int pageSize) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("SearchKeyword", searchKeyword);
		json.put("ContactId", contactId);
		json.put("SOBId", sobId);
		json.put("PageIndex", pageIndex);
		json.put("PageSize", pageSize);
		request(ACT_Account_QueryAccountTranList, json);
	}

	/** Query init account list (ACT_Account_QueryInitAccountList). */
	public void queryInitAccountList(String searchKeyword, int pageIndex, int pageSize) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("SearchKeyword", searchKeyword);
		json.put("PageIndex", pageIndex);
		json.put("PageSize", pageSize);
		request(ACT_Account_QueryInitAccountList, json);
	}

	/** Remove bank account (ACT_Account_RemoveAccount). */
	public void removeBankAccount(String accountid) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("AccountId", accountid);
		request(ACT_Account_RemoveAccount, json);
	}

	/** Remove bank account tran (ACT_Account_RemoveAccountTran). */
	public void removeBankAccountTran(String tranid) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("Tranid", tranid);
		request(ACT_Account_RemoveAccountTran, json);
	}

	/** Save account (ACT_Account_SaveAccount). */
	public void saveAccount(String branchId, int defaultState, String accountId, String number, String userId, String sobId, String name, String simpleName, String initAmt, int stopState, String remark, String operator, int state, String openaccountName) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("BranchId", branchId);
		json.put("DefaultOption", defaultState);
		json.put("AccountId", accountId);
		json.put("AccountNumber", number);
		json.put("ContactId", userId);
		json.put("SOBId", sobId);
		json.put("AccountName", name);
		json.put("AccountSimpleName", simpleName);
		json.put("InitAmt", initAmt);
		json.put("IsStop", stopState);
		json.put("AccountRemark", remark);
		json.put("LastModifyUserId", operator);
		json.put("SOBState", state);
		json.put("BankAccountName", openaccountName);
		request(ACT_Account_SaveAccount, json);
	}

	/** Save account tran (ACT_Account_SaveAccountTran). */
	public void saveAccountTran(String branchId, String outAccountId, String inAccountId, String tranAmt, String contactId, String sobId, String feeType, String feeAmt, String remark, String outDate, String inDate, String userId, String createUserId) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("BranchId", branchId);
		json.put("OutAccountId", outAccountId);
		json.put("InAccountId", inAccountId);
		json.put("TranAmt", tranAmt);
		json.put("ContactId", contactId);
		json.put("SOBId", sobId);
		json.put("FeeType", feeType);
		json.put("FeeAmt", feeAmt);
		json.put("Remark", remark);
		json.put("OutDate", outDate);
		json.put("InDate", inDate);
		json.put("UserId", userId);
		json.put("CreateUserId", createUserId);
		request(ACT_Account_SaveAccountTran, json);
	}
}
