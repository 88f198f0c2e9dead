package com.obbedor.wise.seller.business;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.business.BaseBusiness;

import org.json.JSONException;
import org.json.JSONObject;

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
		JSONObject json = new JSONObject();
		json.put("ContactId", contactId);
		json.put("Value", value);
		request(ACT_SaveSysConfig, json);
	}

	/** Save sys config sn (ACT_SaveSysConfigSn). */
	public void SaveSysConfigSn(String contactId, String value) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("ContactId", contactId);
		json.put("Value", value);
		request(ACT_SaveSysConfigSn, json);
	}

	/** Update contact name (ACT_UploadContactLogo). */
	public void UpdateContactName(String contactId, String contactName) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("ContactId", contactId);
		json.put("ContactName", contactName);
		request(ACT_UploadContactLogo, json);
	}

	/** Update logo (ACT_UploadContactLogo). */
	public void UpdateLogo(String contactId, String logo) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("ContactId", contactId);
		json.put("Logo", logo);
		request(ACT_UploadContactLogo, json);
	}

	/** Check show online order (ACT_CheckShowOnlineOrder). */
	public void checkShowOnlineOrder() {
		JSONObject json = new JSONObject();
		request(ACT_CheckShowOnlineOrder, json);
	}

	/** Get activity list data (ACT_GetActivityList). */
	public void getActivityListData(String appVersion) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("AppVersion", appVersion);
		request(ACT_GetActivityList, json);
	}

	/** Get home ad (ACT_Home_Ad). */
	public void getHomeAd(String versionCode) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("VersionCode", versionCode);
		request(ACT_Home_Ad, json);
	}

	/** Get recommend app list data (ACT_GetRecommendAppList). */
	public void getRecommendAppListData(String appVersion) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("AppVersion", appVersion);
		request(ACT_GetRecommendAppList, json);
	}

	/** Query is root (ACT_IsRoot). */
	public void queryIsRoot() throws JSONException {
		JSONObject json = new JSONObject();
		request(ACT_IsRoot, json);
	}

	/** Query sys config (ACT_SysConfig). */
	public void querySysConfig(String contactId) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("ContactId", contactId);
		request(ACT_SysConfig, json);
	}

	/** Query sys config for unit (ACT_SysConfig). */
	public void querySysConfigForUnit(String contactId) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("ContactId", contactId);
		request(ACT_SysConfig, json);
	}

	/** Query sys config value (ACT_SysConfigValue). */
	public void querySysConfigValue(String configKey) {
		JSONObject json = new JSONObject();
		try {
			json.put("ConfigKey", configKey);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		request(ACT_SysConfigValue, json);
	}

	/** Query sys config value for auto complete sale rece amt (ACT_SysConfigValueAutoCompleteSaleReceAmt). */
	public void querySysConfigValueForAutoCompleteSaleReceAmt(String configKey) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("ConfigKey", configKey);
		request(ACT_SysConfigValueAutoCompleteSaleReceAmt, json);
	}

	/** Set recommend app click record (ACT_RecommendAppClickRecord). */
	public void setRecommendAppClickRecord(String appVersion, String recommendAppId, String clickType) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("AppVersion", appVersion);
		json.put("RecommendAppId", recommendAppId);
		json.put("ClickType", clickType);
		request(ACT_RecommendAppClickRecord, json);
	}

	/** Set sys config (ACT_SetSysConfig). */
	public void setSysConfig(String configKey, String value, String description) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("ConfigKey", configKey);
		json.put("Value", value);
		json.put("Description", description);
		request(ACT_SetSysConfig, json);
	}

	/** Update warehouse lock state (ACT_WareHouse_UpdateWarehouseLockState). */
	public void updateWarehouseLockState(String warehouseId, String warehouseName, boolean isLock) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("WarehouseId", warehouseId);
		json.put("WarehouseName", warehouseName);
		json.put("IsLock", isLock);
		request(ACT_WareHouse_UpdateWarehouseLockState, json);
	}

	/** Change the logged-in user's password: both passwords as MD5 digests (ACT_ModPassword). */
	public void modPassword(String oldPassword, String newPassword) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("OldPassword", oldPassword);
		json.put("NewPassword", newPassword);
		request(ACT_ModPassword, json);
	}
}
