package com.obbedor.app.core.bean;

import org.json.JSONObject;

/**
 * One business answer: the action name the request was sent with and the whole response
 * {"IsSuccess":..., "Message":..., "Data":..., "TotalCount":...}.
 */
public class BusinessData {

	/** 应答字段：是否成功 */
	public static final String RP_IsSuccess = "IsSuccess";
	/** 应答字段：提示信息 */
	public static final String RP_Message = "Message";
	/** 应答字段：数据 */
	public static final String PARAM_DATA = "Data";
	/** 应答字段：请求状态（1 无权限，2 登录超时，3 账套变更，4 其他设备登录，TimeOutCode 连接超时/失败） */
	public static final String RequstState = "RequstState";
	/** 连接服务器失败或超时时的 RequstState */
	public static final String TimeOutCode = "-1";

	/** 列表行标记：带此键的行是分组标题行 */
	public static final String PARAM_ShowHead = "ShowHead";
	public static final String PARAM_CreateDate = "CreateDate";
	public static final String PARAM_BillNo = "BillNo";
	public static final String PARAM_UserName = "UserName";
	public static final String PARAM_CreateUserName = "CreateUserName";

	private String actionName;
	private JSONObject data;

	public BusinessData() {
	}

	public BusinessData(String actionName, JSONObject data) {
		this.actionName = actionName;
		this.data = data;
	}

	public String getActionName() {
		return actionName;
	}

	/** 整个应答 */
	public JSONObject getData() {
		return data;
	}

	public void setData(JSONObject data) {
		this.data = data;
	}
}
