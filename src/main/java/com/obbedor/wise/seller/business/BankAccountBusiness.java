/*
 * Builds one request per account operation, passing the back-end parameter names and values as
 * alternating arguments to post. Most action names carry the LoadBusiness prefix, while the
 * initial-account query uses its own prefix. A screen tells answers apart only by these strings,
 * so changing one changes which branch of its handler runs. Amounts, dates and ids travel as the
 * strings the caller gives.
 */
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

	/**
	 * The three booleans are sent as booleans, not strings, alongside the paging values.
	 */
	public void accountList(int accountType, int pageIndex, int pageSize, String searchKey, boolean showStop, boolean showInit, boolean showAll) throws JSONException {
		post(ACT_AccountLis, "AccountType", accountType, "PageIndex", pageIndex, "PageSize", pageSize,
				"SearchKey", searchKey, "ShowStop", showStop, "ShowInit", showInit, "ShowAll", showAll);
	}

	public void queryAccountById(String accountId) throws JSONException {
		post(ACT_Account_QueryAccountById, "AccountId", accountId);
	}

	/**
	 * Posts the action name alone, with no parameters.
	 */
	public void queryAccountCount() throws JSONException {
		post(ACT_Account_QueryAccountCount);
	}

	public void queryAccountList(String searchKeyword, String branchId, int pageIndex, int pageSize) throws JSONException {
		post(ACT_Account_QueryAccountList, "SearchKeyword", searchKeyword, "BranchId", branchId, "PageIndex", pageIndex,
				"PageSize", pageSize);
	}

	/**
	 * Shares its action with the overload above but sends AccountType and SearchValue instead of
	 * SearchKeyword. Both answers arrive under the same name, so the handler cannot tell which
	 * call produced them.
	 */
	public void queryAccountList(int accountType, String searchValue, String branchId, int pageIndex, int pageSize) throws JSONException {
		post(ACT_Account_QueryAccountList, "AccountType", accountType, "SearchValue", searchValue, "BranchId", branchId,
				"PageIndex", pageIndex, "PageSize", pageSize);
	}

	public void queryAccountTran(String tranId) throws JSONException {
		post(ACT_Account_QueryAccountTran, "TranId", tranId);
	}

	public void queryAccountTranList(String searchKeyword, String contactId, String sobId, int pageIndex, int pageSize) throws JSONException {
		post(ACT_Account_QueryAccountTranList, "SearchKeyword", searchKeyword, "ContactId", contactId, "SOBId", sobId,
				"PageIndex", pageIndex, "PageSize", pageSize);
	}

	public void queryInitAccountList(String searchKeyword, int pageIndex, int pageSize) throws JSONException {
		post(ACT_Account_QueryInitAccountList, "SearchKeyword", searchKeyword, "PageIndex", pageIndex,
				"PageSize", pageSize);
	}

	public void removeBankAccount(String accountid) throws JSONException {
		post(ACT_Account_RemoveAccount, "AccountId", accountid);
	}

	/**
	 * The id goes under the key Tranid, spelled differently from the TranId key that
	 * queryAccountTran sends.
	 */
	public void removeBankAccountTran(String tranid) throws JSONException {
		post(ACT_Account_RemoveAccountTran, "Tranid", tranid);
	}

	/**
	 * Several parameters are renamed on the wire: defaultState becomes DefaultOption, number
	 * becomes AccountNumber, stopState becomes IsStop, operator becomes LastModifyUserId, state
	 * becomes SOBState and openaccountName becomes BankAccountName. Keep this mapping in mind when
	 * adding or reordering fields.
	 */
	public void saveAccount(String branchId, int defaultState, String accountId, String number, String contactId, String sobId, String name, String simpleName, String initAmt, int stopState, String remark, String operator, int state, String openaccountName) throws JSONException {
		post(ACT_Account_SaveAccount, "BranchId", branchId, "DefaultOption", defaultState, "AccountId", accountId,
				"AccountNumber", number, "ContactId", contactId, "SOBId", sobId, "AccountName", name,
				"AccountSimpleName", simpleName, "InitAmt", initAmt, "IsStop", stopState, "AccountRemark", remark,
				"LastModifyUserId", operator, "SOBState", state, "BankAccountName", openaccountName);
	}

	/**
	 * Takes thirteen positional strings. outAccountId and inAccountId, and likewise outDate and
	 * inDate, are easy to swap because they share one type and nothing here checks them.
	 */
	public void saveAccountTran(String branchId, String outAccountId, String inAccountId, String tranAmt, String contactId, String sobId, String feeType, String feeAmt, String remark, String outDate, String inDate, String userId, String createUserId) throws JSONException {
		post(ACT_Account_SaveAccountTran, "BranchId", branchId, "OutAccountId", outAccountId,
				"InAccountId", inAccountId, "TranAmt", tranAmt, "ContactId", contactId, "SOBId", sobId,
				"FeeType", feeType, "FeeAmt", feeAmt, "Remark", remark, "OutDate", outDate, "InDate", inDate,
				"UserId", userId, "CreateUserId", createUserId);
	}
}
