package com.obbedor.wise.seller.business;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.business.BaseBusiness;

import org.json.JSONException;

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
		post(ACT_AccountLis, "AccountType", accountType, "PageIndex", pageIndex, "PageSize", pageSize,
				"SearchKey", searchKey, "ShowStop", showStop, "ShowInit", showInit, "ShowAll", showAll);
	}

	/** Query account by id (ACT_Account_QueryAccountById). */
	public void queryAccountById(String accountId) throws JSONException {
		post(ACT_Account_QueryAccountById, "AccountId", accountId);
	}

	/** Query account count (ACT_Account_QueryAccountCount). */
	public void queryAccountCount() throws JSONException {
		post(ACT_Account_QueryAccountCount);
	}

	/** Query account list (ACT_Account_QueryAccountList). */
	public void queryAccountList(String searchKeyword, String branchId, int pageIndex, int pageSize) throws JSONException {
		post(ACT_Account_QueryAccountList, "SearchKeyword", searchKeyword, "BranchId", branchId, "PageIndex", pageIndex,
				"PageSize", pageSize);
	}

	/** Query account list (ACT_Account_QueryAccountList). */
	public void queryAccountList(int accountType, String searchValue, String branchId, int pageIndex, int pageSize) throws JSONException {
		post(ACT_Account_QueryAccountList, "AccountType", accountType, "SearchValue", searchValue, "BranchId", branchId,
				"PageIndex", pageIndex, "PageSize", pageSize);
	}

	/** Query account tran (ACT_Account_QueryAccountTran). */
	public void queryAccountTran(String tranId) throws JSONException {
		post(ACT_Account_QueryAccountTran, "TranId", tranId);
	}

	/** Query account tran list (ACT_Account_QueryAccountTranList). */
	public void queryAccountTranList(String searchKeyword, String contactId, String sobId, int pageIndex, int pageSize) throws JSONException {
		post(ACT_Account_QueryAccountTranList, "SearchKeyword", searchKeyword, "ContactId", contactId, "SOBId", sobId,
				"PageIndex", pageIndex, "PageSize", pageSize);
	}

	/** Query init account list (ACT_Account_QueryInitAccountList). */
	public void queryInitAccountList(String searchKeyword, int pageIndex, int pageSize) throws JSONException {
		post(ACT_Account_QueryInitAccountList, "SearchKeyword", searchKeyword, "PageIndex", pageIndex,
				"PageSize", pageSize);
	}

	/** Remove bank account (ACT_Account_RemoveAccount). */
	public void removeBankAccount(String accountid) throws JSONException {
		post(ACT_Account_RemoveAccount, "AccountId", accountid);
	}

	/** Remove bank account tran (ACT_Account_RemoveAccountTran). */
	public void removeBankAccountTran(String tranid) throws JSONException {
		post(ACT_Account_RemoveAccountTran, "Tranid", tranid);
	}

	/** Save account (ACT_Account_SaveAccount). */
	public void saveAccount(String branchId, int defaultState, String accountId, String number, String userId, String sobId, String name, String simpleName, String initAmt, int stopState, String remark, String operator, int state, String openaccountName) throws JSONException {
		post(ACT_Account_SaveAccount, "BranchId", branchId, "DefaultOption", defaultState, "AccountId", accountId,
				"AccountNumber", number, "ContactId", userId, "SOBId", sobId, "AccountName", name,
				"AccountSimpleName", simpleName, "InitAmt", initAmt, "IsStop", stopState, "AccountRemark", remark,
				"LastModifyUserId", operator, "SOBState", state, "BankAccountName", openaccountName);
	}

	/** Save account tran (ACT_Account_SaveAccountTran). */
	public void saveAccountTran(String branchId, String outAccountId, String inAccountId, String tranAmt, String contactId, String sobId, String feeType, String feeAmt, String remark, String outDate, String inDate, String userId, String createUserId) throws JSONException {
		post(ACT_Account_SaveAccountTran, "BranchId", branchId, "OutAccountId", outAccountId,
				"InAccountId", inAccountId, "TranAmt", tranAmt, "ContactId", contactId, "SOBId", sobId,
				"FeeType", feeType, "FeeAmt", feeAmt, "Remark", remark, "OutDate", outDate, "InDate", inDate,
				"UserId", userId, "CreateUserId", createUserId);
	}
}
