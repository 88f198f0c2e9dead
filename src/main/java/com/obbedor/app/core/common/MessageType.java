package com.obbedor.app.core.common;

/**
 * Kinds of messages sent to a screen: BaseActivity.sendMessageToActivity turns the first ones into
 * dialogs and the progress bar; BUSINESS_DATA marks a business answer passed to handle().
 */
public enum MessageType {
	/** 弹出提示框，内容为消息文字 */
	SHOW_DIALOG,
	/** 显示进度条 */
	SHOW_PROGRESS_BAR,
	/** 关闭进度条 */
	CLOSE_PROGRESS_BAR,
	/** 连接不上服务器，需要重新登录同步 */
	ReLoginAlert,
	/** 账套已变更 */
	SOB_CHANGE,
	/** 账号在其他设备登录 */
	OTHER_LOGIN,
	/** 没有权限 */
	NO_PERMISSION,
	/** 登录超时 */
	LOGIN_TIMEOUT,
	/** 业务应答（BusinessData） */
	BUSINESS_DATA
}
