package com.obbedor.wise.seller.activity.goods.sale;

import android.app.Activity;

import com.obbedor.app.core.bean.UserLoginInfo;
import com.obbedor.app.core.common.APPUrl;
import com.obbedor.app.core.common.BusiUtil;
import com.obbedor.app.core.common.StringUtil;
import com.obbedor.app.core.common.net.AsyncRequestUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The salesman (busi user) bound to the chosen client: filled from the client's data
 * (BusiUserId, BusiUserName, BusiUserIsDel, BusiUserStatus, BusiUserType, ClientBranchId)
 * and asked by the bill screens before they save.
 */
public class ClientBusiUserUtil {

	/** Answer of queryClientInfoByName: the whole response, its Data holds ClientIsExist. */
	public interface ClientCallBack {
		void onClientInfoCallBack(JSONObject clientInfo) throws JSONException;
	}

	private final Activity activity;
	private String clientBusiUserId = "";
	private String clientBusiUserName = "";
	private String clientBusiUserType = "";
	private String clientBranchId = "";
	private boolean userDel = false;
	private boolean userLock = false;

	public ClientBusiUserUtil(Activity activity) {
		this.activity = activity;
	}

	/** Reads the bound user from a client row (client list or QueryClientByName Data). */
	public void setData(JSONObject data) {
		reset();
		if (data == null)
			return;
		clientBusiUserId = BusiUtil.getValue(data, "BusiUserId");
		clientBusiUserName = BusiUtil.getValue(data, "BusiUserName");
		clientBusiUserType = BusiUtil.getValue(data, "BusiUserType");
		clientBranchId = BusiUtil.getValue(data, "ClientBranchId");
		if (StringUtil.isStringEmpty(clientBranchId))
			clientBranchId = BusiUtil.getValue(data, "BranchId");
		userDel = "1".equals(BusiUtil.getValue(data, "BusiUserIsDel"));
		userLock = "1".equals(BusiUtil.getValue(data, "BusiUserStatus"));
	}

	/** Reads the bound user from a saved bill's detail (same field names as a client row). */
	public void setClientData(JSONObject billDetail) {
		setData(billDetail);
	}

	/** No client chosen, or the client has no bound user. */
	public void reset() {
		clientBusiUserId = "";
		clientBusiUserName = "";
		clientBusiUserType = "";
		clientBranchId = "";
		userDel = false;
		userLock = false;
	}

	/** Asks the back-end for the client of this name (SaleAndStorageBusiness.QueryClientByName). */
	public void queryClientInfoByName(String clientName, final ClientCallBack callBack) {
		JSONObject params = new JSONObject();
		try {
			params.put("ClientName", clientName == null ? "" : clientName);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		AsyncRequestUtil.getInstance(activity).request(result -> {
			if (callBack != null)
				callBack.onClientInfoCallBack(result);
		}, params, APPUrl.URL_SaleAndStorage_QueryClientByName);
	}

	public boolean hasUser() {
		return StringUtil.isStringNotEmpty(clientBusiUserId);
	}

	/** The bound user is the logged-in user. */
	public boolean isNowUser() {
		return hasUser() && clientBusiUserId.equalsIgnoreCase(StringUtil.replaceNullStr(UserLoginInfo.getInstances().getUserId()));
	}

	/** No bound user, or the bound user is the given one. */
	public boolean isSameUser(String userId) {
		return !hasUser() || clientBusiUserId.equalsIgnoreCase(StringUtil.replaceNullStr(userId));
	}

	/** The client belongs to the given branch (or to none). */
	public boolean isBranchOK(String branchId) {
		if (StringUtil.isStringEmpty(clientBranchId) || StringUtil.isStringEmpty(branchId))
			return true;
		return clientBranchId.equalsIgnoreCase(branchId);
	}

	/** The bound user is a shopping guide (type "1"), not an employee. */
	public boolean isSaleGuider() {
		return "1".equals(clientBusiUserType);
	}

	public boolean isUserDel() {
		return userDel;
	}

	public boolean isUserLock() {
		return userLock;
	}

	public String getClientBusiUserId() {
		return clientBusiUserId;
	}

	public void setClientBusiUserId(String clientBusiUserId) {
		this.clientBusiUserId = clientBusiUserId == null ? "" : clientBusiUserId;
	}

	public String getClientBusiUserName() {
		return clientBusiUserName;
	}

	public String getClientBusiUserType() {
		return clientBusiUserType;
	}

	public String getClientBranchId() {
		return clientBranchId;
	}
}
