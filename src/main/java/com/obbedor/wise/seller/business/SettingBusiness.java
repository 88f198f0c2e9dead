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

	/** Save sys config (ACT_SaveSysConfig). */
	public void SaveSysConfig(String contactId, String value) throws JSONException {
		post(ACT_SaveSysConfig, "ContactId", contactId, "Value", value);
	}

	/** Save sys config sn (ACT_SaveSysConfigSn). */
	public void SaveSysConfigSn(String contactId, String value) throws JSONException {
		post(ACT_SaveSysConfigSn, "ContactId", contactId, "Value", value);
	}

	/** Update contact name (ACT_UploadContactLogo). */
	public void UpdateContactName(String contactId, String contactName) throws JSONException {
		post(ACT_UploadContactLogo, "ContactId", contactId, "ContactName", contactName);
	}

	/** Update logo (ACT_UploadContactLogo). */
	public void UpdateLogo(String contactId, String logo) throws JSONException {
		post(ACT_UploadContactLogo, "ContactId", contactId, "Logo", logo);
	}

	/** Check show online order (ACT_CheckShowOnlineOrder). */
	public void checkShowOnlineOrder() {
		postLenient(ACT_CheckShowOnlineOrder);
	}

	/** Get activity list data (ACT_GetActivityList). */
	public void getActivityListData(String appVersion) throws JSONException {
		post(ACT_GetActivityList, "AppVersion", appVersion);
	}

	/** Get home ad (ACT_Home_Ad). */
	public void getHomeAd(String versionCode) throws JSONException {
		post(ACT_Home_Ad, "VersionCode", versionCode);
	}

	/** Get recommend app list data (ACT_GetRecommendAppList). */
	public void getRecommendAppListData(String appVersion) throws JSONException {
		post(ACT_GetRecommendAppList, "AppVersion", appVersion);
	}

	/** Query is root (ACT_IsRoot). */
	public void queryIsRoot() throws JSONException {
		post(ACT_IsRoot);
	}

	/** Query sys config (ACT_SysConfig). */
	public void querySysConfig(String contactId) throws JSONException {
		post(ACT_SysConfig, "ContactId", contactId);
	}

	/** Query sys config for unit (ACT_SysConfig). */
	public void querySysConfigForUnit(String contactId) throws JSONException {
		post(ACT_SysConfig, "ContactId", contactId);
	}

	/** Query sys config value (ACT_SysConfigValue). */
	public void querySysConfigValue(String configKey) {
		postLenient(ACT_SysConfigValue, "ConfigKey", configKey);
	}

	/** Query sys config value for auto complete sale rece amt (ACT_SysConfigValueAutoCompleteSaleReceAmt). */
	public void querySysConfigValueForAutoCompleteSaleReceAmt(String configKey) throws JSONException {
		post(ACT_SysConfigValueAutoCompleteSaleReceAmt, "ConfigKey", configKey);
	}

	/** Set recommend app click record (ACT_RecommendAppClickRecord). */
	public void setRecommendAppClickRecord(String appVersion, String recommendAppId, String clickType) throws JSONException {
		post(ACT_RecommendAppClickRecord, "AppVersion", appVersion, "RecommendAppId", recommendAppId,
				"ClickType", clickType);
	}

	/** Set sys config (ACT_SetSysConfig). */
	public void setSysConfig(String configKey, String value, String description) throws JSONException {
		post(ACT_SetSysConfig, "ConfigKey", configKey, "Value", value, "Description", description);
	}

	/** Update warehouse lock state (ACT_WareHouse_UpdateWarehouseLockState). */
	public void updateWarehouseLockState(String warehouseId, String warehouseName, boolean isLock) throws JSONException {
		post(ACT_WareHouse_UpdateWarehouseLockState, "WarehouseId", warehouseId, "WarehouseName", warehouseName,
				"IsLock", isLock);
	}

	/** Change the logged-in user's password: both passwords as MD5 digests (ACT_ModPassword). */
	public void modPassword(String oldPassword, String newPassword) throws JSONException {
		post(ACT_ModPassword, "OldPassword", oldPassword, "NewPassword", newPassword);
	}
}
