/*
 * Holds the logged-in user's data as one JSON object inside a lazily created singleton.
 * setLoginInfo swaps the whole object; typed getters convert raw values through str, strOrNull,
 * bool and integer; setters and updateConfigInfo write single keys back through put. Warehouse
 * permissions are fetched separately: queryUserWarehousePerm sends a request whose answer fills
 * userWarehousePerm, which isUserHasNoWarehousePerm then reads. setLoginInfo clears that value, so
 * it must be queried again after each login.
 */
package com.obbedor.app.core.bean;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.business.BaseBusiness;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The logged-in user's data: the login answer's Data object, set by {@link #setLoginInfo(JSONObject)}.
 * Each getter reads the field of the same name (getUserId reads "UserId", getSobId "SOBId",
 * getIsOpenIO "IsOpenIO", ...); flags accept true/false, 1/0 and "1"/"0". System settings changed
 * later (cp_sys_config rows, setters) are written back into the same object.
 */
public class UserLoginInfo {

	private static UserLoginInfo instance;

	/**
	 * Starts empty, so before any login every getter returns its default: an empty string, null,
	 * false or the given number.
	 */
	private JSONObject loginData = new JSONObject();

	/** 当前用户有权限的仓库（queryUserWarehousePerm 的应答 Data） */
	private JSONArray userWarehousePerm = null;

	public static synchronized UserLoginInfo getInstances() {
		if (instance == null)
			instance = new UserLoginInfo();
		return instance;
	}

	// ------------------------------------------------------------------ 读写

	private String str(String key) {
		Object v = loginData.opt(key);
		// A JSON null counts as absent, so str gives "" and strOrNull gives null; other values
		// become their String.valueOf text, so a number 5 reads as "5".
		return v == null || v == JSONObject.NULL ? "" : String.valueOf(v);
	}

	private String strOrNull(String key) {
		Object v = loginData.opt(key);
		return v == null || v == JSONObject.NULL ? null : String.valueOf(v);
	}

	/**
	 * Booleans are used as they are. Numbers are true when their int value is 1, so 1.5 truncates
	 * to 1 and is true. Strings are trimmed and are true for "1" or "true" in any case. Anything
	 * else, including a missing key, is false.
	 */
	private boolean bool(String key) {
		Object v = loginData.opt(key);
		if (v instanceof Boolean)
			return (Boolean) v;
		if (v instanceof Number)
			return ((Number) v).intValue() == 1;
		if (v == null || v == JSONObject.NULL)
			return false;
		String s = String.valueOf(v).trim();
		return "1".equals(s) || "true".equalsIgnoreCase(s);
	}

	/**
	 * Numbers are truncated with intValue and booleans map to 1 or 0; other values are parsed as
	 * trimmed text. A missing value, JSON null or unparseable text returns def. Example: the text
	 * "2.5" fails Integer.parseInt and gives def, while the number 2.5 gives 2.
	 */
	private int integer(String key, int def) {
		Object v = loginData.opt(key);
		if (v instanceof Number)
			return ((Number) v).intValue();
		if (v instanceof Boolean)
			return (Boolean) v ? 1 : 0;
		try {
			return v == null || v == JSONObject.NULL ? def : Integer.parseInt(String.valueOf(v).trim());
		} catch (NumberFormatException e) {
			return def;
		}
	}

	/**
	 * JSONObject.put throws for a null key or a non-finite number; the exception is printed and
	 * the key keeps its old value.
	 */
	private void put(String key, Object value) {
		try {
			loginData.put(key, value);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/** 保存登录应答的 Data（null 时清空，即退出登录） */
	public void setLoginInfo(JSONObject data) {
		// The given object is kept as the live store, so later setters write into it. Dropping
		// userWarehousePerm makes isUserHasNoWarehousePerm treat the new user as not yet queried.
		loginData = data == null ? new JSONObject() : data;
		userWarehousePerm = null;
	}

	/** 登录应答的 Data */
	public Object getLoginData() {
		return loginData;
	}

	/**
	 * 同步下来的系统参数行（cp_sys_config：ConfigCode / ConfigValue）写入登录数据。
	 */
	public void updateConfigInfo(JSONObject config) {
		if (config == null || !config.has("ConfigCode"))
			return;
		// The row's ConfigCode becomes a key of the login data. Example: a row with ConfigCode
		// "IsOpenIO" and ConfigValue 1 is then read by getIsOpenIO as true. A row without
		// ConfigValue passes null, which removes that key.
		put(config.optString("ConfigCode"), config.opt("ConfigValue"));
	}

	// ------------------------------------------------------------------ 用户与账套

	public String getUserId() {
		return strOrNull("UserId");
	}

	public String getUserName() {
		return str("UserName");
	}

	public String getUserLoginName() {
		return str("UserLoginName");
	}

	public String getToken() {
		return str("Token");
	}

	public boolean getIsAdmin() {
		return bool("IsAdmin");
	}

	public boolean getLoginFlag() {
		return bool("LoginFlag");
	}

	public boolean getIsFirstLogin() {
		return bool("IsFirstLogin");
	}

	public JSONArray getLoginUserPerm() {
		// A missing or non-array value gives a new empty array, which is not stored back.
		JSONArray perm = loginData.optJSONArray("LoginUserPerm");
		return perm == null ? new JSONArray() : perm;
	}

	public String getContactId() {
		return str("ContactId");
	}

	public String getContactCode() {
		return str("ContactCode");
	}

	public String getContactName() {
		return str("ContactName");
	}

	public void setContactName(String contactName) {
		put("ContactName", contactName);
	}

	public String getContactLogo() {
		return str("ContactLogo");
	}

	public String getAddress() {
		return str("Address");
	}

	public String getNote() {
		return str("Note");
	}

	public String getKFTel() {
		return str("KFTel");
	}

	public int getTradeId() {
		return integer("TradeId", 0);
	}

	public String getTradeName() {
		return str("TradeName");
	}

	public String getNameSpace() {
		return str("NameSpace");
	}

	public String getOrderShopShareUrl() {
		return str("OrderShopShareUrl");
	}

	public String getSobId() {
		return str("SOBId");
	}

	public int getLoginSobState() {
		return integer("LoginSobState", -1);
	}

	public void setLoginSobState(int state) {
		put("LoginSobState", state);
	}

	public String getBranchId() {
		return str("BranchId");
	}

	public String getBranchName() {
		return str("BranchName");
	}

	public boolean getIsSysBranch() {
		return bool("IsSysBranch");
	}

	public String getSysBranchId() {
		return str("SysBranchId");
	}

	public String getDefaultWarehouseId() {
		return str("DefaultWarehouseId");
	}

	public String getAllowEmpCount() {
		return str("AllowEmpCount");
	}

	public boolean getIsPay() {
		return bool("IsPay");
	}

	public boolean getIsDeadLine() {
		return bool("IsDeadLine");
	}

	public String getDeadLineDate() {
		return strOrNull("DeadLineDate");
	}

	public boolean getIsWriteLog() {
		return bool("IsWriteLog");
	}

	public boolean isShowVue() {
		return bool("IsShowVue");
	}

	public boolean getOpenWXPay() {
		return bool("OpenWXPay");
	}

	public boolean getOpenAliPay() {
		return bool("OpenAliPay");
	}

	public int getNeedHandleOrderCount() {
		return integer("NeedHandleOrderCount", 0);
	}

	public void setNeedHandleOrderCount(int count) {
		put("NeedHandleOrderCount", count);
	}

	public boolean getShowOnlineOrder() {
		return bool("ShowOnlineOrder");
	}

	public void setShowOnlineOrder(boolean show) {
		put("ShowOnlineOrder", show);
	}

	/** 兼容模式本地库文件名 */
	public String getAllDbName() {
		return getAllDbName(0);
	}

	/** 指定数据库版本（0 为当前）的本地库文件名 */
	public String getAllDbName(int dataVer) {
		// Example: UserId "AB12", SOBId "S9" and dataVer 2 give "ab12_s9_2.db", and dataVer 0
		// gives "ab12_s9.db". Without an SOBId the name is "", which getTempDbName and
		// UploadOldFile_All_DB treat as no database.
		String ver = dataVer > 0 ? "_" + dataVer : "";
		String sob = getSobId();
		return sob.length() == 0 ? "" : (getUserId() == null ? "" : getUserId()).toLowerCase() + "_" + sob.toLowerCase() + ver + ".db";
	}

	/** 待上传增量数据的临时库文件名 */
	public String getTempDbName() {
		String name = getAllDbName();
		return name.length() == 0 ? "" : "temp_" + name;
	}

	// ------------------------------------------------------------------ 系统参数

	public int getCountDecimalDigits() {
		return integer("CountDecimalDigits", 2);
	}

	public int getPriceDecimalDigits() {
		return integer("PriceDecimalDigits", 2);
	}

	/** 抹零方式 */
	public int getOddProcess() {
		return integer("OddProcess", 0);
	}

	public boolean getIsOpenMultiWarehouse() {
		return bool("IsOpenMultiWarehouse");
	}

	public boolean getIsOpenIO() {
		return bool("IsOpenIO");
	}

	public void setIsOpenIO(boolean open) {
		put("IsOpenIO", open);
	}

	public boolean getIsOpenSN() {
		return bool("IsOpenSN");
	}

	public void setIsOpenSN(boolean open) {
		put("IsOpenSN", open);
	}

	public boolean getIsAllowNegativeInventory() {
		return bool("IsAllowNegativeInventory");
	}

	public void setIsAllowNegativeInventory(boolean allow) {
		put("IsAllowNegativeInventory", allow);
	}

	public boolean getIsCheckSalePrice() {
		return bool("IsCheckSalePrice");
	}

	public void setIsCheckSalePrice(boolean check) {
		put("IsCheckSalePrice", check);
	}

	public boolean getIsOpenQuickPrint() {
		return bool("IsOpenQuickPrint");
	}

	public void setIsOpenQuickPrint(boolean open) {
		put("IsOpenQuickPrint", open);
	}

	public boolean getIsOpenWriteOff() {
		return bool("IsOpenWriteOff");
	}

	public boolean getIsOpenAccountPeriod() {
		return bool("IsOpenAccountPeriod");
	}

	public boolean getIsOpenSaleDetailDiscount() {
		return bool("IsOpenSaleDetailDiscount");
	}

	public boolean getIsOpenCustomLevel() {
		return bool("IsOpenCustomLevel");
	}

	public boolean isOpenClientRankPrice() {
		return bool("IsOpenClientRankPrice");
	}

	/** 一、二、三级客户等级价格比例（%） */
	public double[] getClientPFRates() {
		// Each of the three levels defaults to 100 and is replaced by the matching entry of
		// ClientPFRates; entries past the third are ignored. Example: [90, 80] gives {90, 80,
		// 100}.
		double[] rates = new double[] { 100, 100, 100 };
		JSONArray arr = loginData.optJSONArray("ClientPFRates");
		for (int i = 0; arr != null && i < 3 && i < arr.length(); i++)
			rates[i] = arr.optDouble(i, 100);
		return rates;
	}

	public boolean getIsOpenSaleTaxRate() {
		return bool("IsOpenSaleTaxRate");
	}

	public String getSaleTaxRate() {
		// An empty or missing rate is returned as "0" instead of "".
		return str("SaleTaxRate").length() == 0 ? "0" : str("SaleTaxRate");
	}

	public boolean getIsOpenBuyTaxRate() {
		return bool("IsOpenBuyTaxRate");
	}

	public String getBuyTaxRate() {
		return str("BuyTaxRate").length() == 0 ? "0" : str("BuyTaxRate");
	}

	public boolean getIsOpenAutoCompleteBuyReceiveAmt() {
		return bool("IsOpenAutoCompleteBuyReceiveAmt");
	}

	public boolean getIsShareCustomer() {
		return bool("IsShareCustomer");
	}

	public boolean getIsShareSupplier() {
		return bool("IsShareSupplier");
	}

	/** 是否设置过标签打印机（本机保存的标签打印机地址） */
	public boolean checkUserIsSettingLabelPrint() {
		if (BaseActivity.baseAct == null)
			return false;
		// The address is stored on this device in the "LabelPrintSetting" preferences, under the
		// lower-cased user id followed by "LabelPrinterAddress". With no user id the key is just
		// "LabelPrinterAddress".
		String address = BaseActivity.baseAct.getSharedPreferences("LabelPrintSetting", 0)
				.getString((getUserId() == null ? "" : getUserId().toLowerCase()) + "LabelPrinterAddress", "");
		return address.length() > 0;
	}

	// ------------------------------------------------------------------ 仓库权限

	/**
	 * 查询当前用户有权限的仓库（ACT_QueryUserWarehousePerm），结果供 isUserHasNoWarehousePerm 使用。
	 */
	public void queryUserWarehousePerm() {
		if (BaseActivity.baseAct == null)
			return;
		// The request runs in the background through BaseBusiness, so userWarehousePerm is filled
		// later, on the main thread. With no current screen nothing is sent and the value stays as
		// it was.
		new WarehousePermRequest(BaseActivity.baseAct).send();
	}

	/** 该用户（当前用户）没有任何仓库权限（尚未查询时按有权限处理） */
	public boolean isUserHasNoWarehousePerm(String userId) {
		// A different user id is reported as not lacking permissions; a null id means the current
		// user.
		if (userId != null && !userId.equalsIgnoreCase(getUserId()))
			return false;
		// True only after a successful query returned an empty list and the user is not an admin.
		// Before any answer, or after failed ones only, this stays false.
		return userWarehousePerm != null && userWarehousePerm.length() == 0 && !getIsAdmin();
	}

	/**
	 * As an inner class, it writes the answer straight into the outer userWarehousePerm and does
	 * not pass it to the screen's handle.
	 */
	private class WarehousePermRequest extends BaseBusiness {

		WarehousePermRequest(BaseActivity act) {
			super(act);
		}

		@Override
		protected void onAnswer(BusinessData data) {
			JSONObject resp = data.getData();
			// A failed answer leaves the previous value, possibly null. A successful answer
			// without a Data array counts as having no warehouses.
			if (resp.optBoolean(BusinessData.RP_IsSuccess)) {
				JSONArray arr = resp.optJSONArray(BusinessData.PARAM_DATA);
				userWarehousePerm = arr == null ? new JSONArray() : arr;
			}
		}

		void send() {
			JSONObject p = new JSONObject();
			try {
				// A null user id makes put remove this key, so the request then carries only the
				// common login fields.
				p.put("UserId", getUserId());
			} catch (JSONException e) {
				e.printStackTrace();
			}
			request("ACT_QueryUserWarehousePerm", p);
		}
	}
}
