/*
 * Sends settings and account requests: each method passes an action constant and its key/value
 * pairs to the inherited post or postLenient, with no state kept between calls. Some pairs of
 * methods post the same action, so a screen that calls both sees their answers under one name.
 */
package com.obbedor.wise.seller.business;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.business.BaseBusiness;

import org.json.JSONException;

/**
 * System settings, configuration values, ads and activity lists.
 * Each method posts its parameters to the back-end action named by its ACT_ constant;
 * the answer comes back to the screen's handle() under that action name.
 */
public class SettingBusiness extends BaseBusiness {

	/**
	 * Values mix a SystemConfig. prefix, a SettingBusiness. prefix and bare ACT_ names; only the
	 * string itself reaches handle(), so each value must stay distinct to route answers.
	 */
	public static final String ACT_CheckShowOnlineOrder = "ACT_CheckShowOnlineOrder";
	public static final String ACT_GetActivityList = "SystemConfig.GetActivityList";
	public static final String ACT_GetRecommendAppList = "SystemConfig.GetRecommendAppList";
	public static final String ACT_Home_Ad = "ACT_Home_Ad";
	public static final String ACT_IsRoot = "SystemConfig.IsRoot";
	public static final String ACT_ModPassword = "SettingBusiness.ModPassword";
	public static final String ACT_RecommendAppClickRecord = "SystemConfig.RecommendAppClickRecord";
	public static final String ACT_SaveSysConfig = "SystemConfig.SaveSysConfig";
	public static final String ACT_SaveSysConfigSn = "SystemConfig.SaveSysConfigSn";
	public static final String ACT_SetSysConfig = "SystemConfig.SetSysConfig";
	public static final String ACT_SysConfig = "SystemConfig.SysConfig";
	public static final String ACT_SysConfigValue = "SystemConfig.SysConfigValue";
	public static final String ACT_SysConfigValueAutoCompleteSaleReceAmt = "SystemConfig.SysConfigValueAutoCompleteSaleReceAmt";
	public static final String ACT_UploadContactLogo = "SystemConfig.UploadContactLogo";
	public static final String ACT_WareHouse_UpdateWarehouseLockState = "ACT_WareHouse_UpdateWarehouseLockState";

	public SettingBusiness(BaseActivity act) {
		super(act);
	}

	/**
	 * SaveSysConfig and SaveSysConfigSn send the same ContactId and Value keys and differ only in
	 * action.
	 */
	public void SaveSysConfig(String contactId, String value) throws JSONException {
		post(ACT_SaveSysConfig, "ContactId", contactId, "Value", value);
	}

	public void SaveSysConfigSn(String contactId, String value) throws JSONException {
		post(ACT_SaveSysConfigSn, "ContactId", contactId, "Value", value);
	}

	/**
	 * Shares ACT_UploadContactLogo with UpdateLogo; this one sends only ContactName and that one
	 * only Logo, so each call carries a single field beside the contact id.
	 */
	public void UpdateContactName(String contactId, String contactName) throws JSONException {
		post(ACT_UploadContactLogo, "ContactId", contactId, "ContactName", contactName);
	}

	public void UpdateLogo(String contactId, String logo) throws JSONException {
		post(ACT_UploadContactLogo, "ContactId", contactId, "Logo", logo);
	}

	/**
	 * No parameters; postLenient lets this method skip declaring JSONException.
	 */
	public void checkShowOnlineOrder() {
		postLenient(ACT_CheckShowOnlineOrder);
	}

	public void getActivityListData(String appVersion) throws JSONException {
		post(ACT_GetActivityList, "AppVersion", appVersion);
	}

	public void getHomeAd(String versionCode) throws JSONException {
		post(ACT_Home_Ad, "VersionCode", versionCode);
	}

	public void getRecommendAppListData(String appVersion) throws JSONException {
		post(ACT_GetRecommendAppList, "AppVersion", appVersion);
	}

	public void queryIsRoot() throws JSONException {
		post(ACT_IsRoot);
	}

	public void querySysConfig(String contactId) throws JSONException {
		post(ACT_SysConfig, "ContactId", contactId);
	}

	/**
	 * Posts exactly what querySysConfig posts, so the answers of the two cannot be told apart by
	 * action name.
	 */
	public void querySysConfigForUnit(String contactId) throws JSONException {
		post(ACT_SysConfig, "ContactId", contactId);
	}

	/**
	 * Same ConfigKey request as querySysConfigValueForAutoCompleteSaleReceAmt, but under
	 * ACT_SysConfigValue and through postLenient; the separate action lets one screen route the
	 * two answers.
	 */
	public void querySysConfigValue(String configKey) {
		postLenient(ACT_SysConfigValue, "ConfigKey", configKey);
	}

	public void querySysConfigValueForAutoCompleteSaleReceAmt(String configKey) throws JSONException {
		post(ACT_SysConfigValueAutoCompleteSaleReceAmt, "ConfigKey", configKey);
	}

	public void setRecommendAppClickRecord(String appVersion, String recommendAppId, String clickType) throws JSONException {
		post(ACT_RecommendAppClickRecord, "AppVersion", appVersion, "RecommendAppId", recommendAppId,
				"ClickType", clickType);
	}

	public void setSysConfig(String configKey, String value, String description) throws JSONException {
		post(ACT_SetSysConfig, "ConfigKey", configKey, "Value", value, "Description", description);
	}

	/**
	 * isLock is sent as a boolean, with the warehouse name alongside the id as given.
	 */
	public void updateWarehouseLockState(String warehouseId, String warehouseName, boolean isLock) throws JSONException {
		post(ACT_WareHouse_UpdateWarehouseLockState, "WarehouseId", warehouseId, "WarehouseName", warehouseName,
				"IsLock", isLock);
	}

	/**
	 * Both passwords are sent as given, with no check here that they differ or are non-empty.
	 */
	public void modPassword(String oldPassword, String newPassword) throws JSONException {
		post(ACT_ModPassword, "OldPassword", oldPassword, "NewPassword", newPassword);
	}
}
