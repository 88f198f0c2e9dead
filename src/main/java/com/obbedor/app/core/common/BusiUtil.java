/*
 * Answers business questions about the logged-in user from UserLoginInfo: product edition from the
 * build config, online mode from SharedPreferences, and menu and base permissions from the login
 * data. Administrators pass every permission check at once. For others, menu permissions are found
 * by MenuId in the user's permission array, and base permissions under BasePerms in the login
 * JSON, both matched by codeListContains. The rest are lenient readers that turn JSON, Map, Intent
 * and preference values into strings, numbers and booleans, with defaults instead of exceptions,
 * plus builders of display text for product properties, stock movements and tracking modules.
 */
package com.obbedor.app.core.common;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.bean.UserLoginInfo;
import com.obbedor.wise.seller.BuildConfig;
import com.obbedor.wise.seller.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 业务工具类：登录用户的权限、产品版本、取值和本地配置。
 *
 * Permissions come from the logged-in user. UserLoginInfo.getLoginUserPerm() holds one entry per
 * menu: {"MenuId":"120101","Perms":"PERM_VIEW,PERM_ADD"} ("Perms" may also be a JSON array of the
 * same codes). The basic (not menu bound) permissions are in the login data under "BasePerms", as
 * a comma list or array of the Perm_* codes. An administrator holds every permission.
 */
public class BusiUtil {

	/** 菜单权限编码（值即编码本身，服务器回传的权限列表中使用同样的文字） */
	public static final String PERM_VIEW = "PERM_VIEW";
	/**
	 * Codes are matched by exact, case-sensitive text against the entries of the server's
	 * permission list.
	 */
	public static final String PERM_ADD = "PERM_ADD";
	public static final String PERM_ADD_EDIT = "PERM_ADD_EDIT";
	public static final String PERM_DELETE = "PERM_DELETE";
	public static final String PERM_STOP = "PERM_STOP";
	public static final String PERM_WB = "PERM_WB";
	public static final String PERM_PRINT = "PERM_PRINT";
	public static final String PERM_REC = "PERM_REC";
	public static final String PERM_PAY = "PERM_PAY";
	public static final String PERM_SEND_BILL = "PERM_SEND_BILL";
	public static final String PERM_AUDIT = "PERM_AUDIT";
	public static final String PERM_INIT_STOCK = "PERM_INIT_STOCK";
	public static final String PERM_INIT_DUE = "PERM_INIT_DUE";
	public static final String PERM_INIT_ACCOUNT = "PERM_INIT_ACCOUNT";
	public static final String PERM_WAREHOUSE_IN = "PERM_WAREHOUSE_IN";
	public static final String PERM_WAREHOUSE_OUT = "PERM_WAREHOUSE_OUT";
	public static final String PERM_STOCK_DETAIL = "PERM_STOCK_DETAIL";
	public static final String PERM_SET = "PERM_SET";
	public static final String PERM_JD = "PERM_JD";

	/** 基础权限编码 */
	public static final String Perm_LSPrice = "Perm_LSPrice";
	public static final String Perm_PFPrice = "Perm_PFPrice";
	public static final String Perm_JHPrice = "Perm_JHPrice";
	public static final String Perm_CBPrice = "Perm_CBPrice";
	public static final String Perm_ZDPrice = "Perm_ZDPrice";
	public static final String Perm_ClientRankPrice = "Perm_ClientRankPrice";
	public static final String Perm_LookOtherBranch = "Perm_LookOtherBranch";
	public static final String Perm_LookOtherClient = "Perm_LookOtherClient";
	public static final String Perm_LookOtherBill = "Perm_LookOtherBill";
	/** 作废/关闭他人单据（只在本类中判断） */
	private static final String Perm_WriteOffOtherBill = "Perm_WriteOffOtherBill";
	private static final String Perm_CloseOtherOrder = "Perm_CloseOtherOrder";

	/** 首页全局搜索覆盖的单据菜单（销售、进货、出入库、调拨、盘点、收付款） */
	private static final String[] SEARCH_BILL_MENUS = {"100101", "100102", "100201", "100202",
			"100301", "100302", "110101", "110102", "110201", "110202", "140101", "140201"};

	// ---------------------------------------------------------------- 产品版本

	/** 产品版本：0 标准版，1 多门店版，2 免费版，51 商户（网店）版 */
	public static int getProductType() {
		// Fixed at build time, so it cannot change while the app runs.
		return BuildConfig.PRODUCT_TYPE;
	}

	/** 当前产品版本的应用标识，随请求发给服务器 */
	public static String getAppId() {
		// Type 0 and any unknown value get the standard identifier.
		switch (getProductType()) {
			case 1:
				return "com.obbedor.wise.seller.manystores";
			case 2:
				return "com.obbedor.wise.seller.free";
			case 51:
				return "com.obbedor.wise.seller.order";
			default:
				return "com.obbedor.wise.seller";
		}
	}

	/** 推送中 productversion 对应的通知小图标 */
	public static int getIcon(String productVersion) {
		// Push code "2" maps to the manystores launcher icon and "3" to the free one; any other
		// value, null included, gets the default launcher icon.
		if ("2".equals(productVersion))
			return R.drawable.ic_launcher_manystores;
		if ("3".equals(productVersion))
			return R.drawable.ic_launcher_free;
		return R.drawable.ic_launcher;
	}

	/** 多门店版显示“门店-名称”，其它版本只显示名称 */
	public static String getNowVersionStr(String branchName, String name) {
		// The literal text "null" counts as empty, the same as a null reference.
		String n = name == null || "null".equals(name) ? "" : name;
		// Only edition 1 prefixes the branch: branch "A" with name "B" gives "A-B".
		if (1 == getProductType() && StringUtil.isStringNotEmpty(branchName) && !"null".equals(branchName))
			return branchName + "-" + n;
		return n;
	}

	/** 在线模式（按用户保存，默认在线） */
	public static boolean isOnlinePattern() {
		String userId = UserLoginInfo.getInstances().getUserId();
		// With no logged-in user or no context yet, the app counts as online.
		if (userId == null || BaseActivity.baseContext == null)
			return true;
		// The key is the lowercased user id followed by APPConstants.IsOnlinePatternKey, so each
		// user keeps a separate mode.
		return getSharedPreferencesValue(BaseActivity.baseContext,
				userId.toLowerCase() + APPConstants.IsOnlinePatternKey, true);
	}

	/** 客户端模式：1 在线（不需要手动同步），0 兼容（本地库，需要同步） */
	public static int getClientPattern() {
		return isOnlinePattern() ? 1 : 0;
	}

	/** 是否进入灰度发布（登录数据 IsGrayReleased） */
	public static boolean isGrayReleased() {
		JSONObject login = getLoginJson();
		if (login == null)
			return false;
		String v = login.optString("IsGrayReleased", "");
		// "1" or "true" in any case counts; any other value, or a missing key, does not.
		return "1".equals(v) || "true".equalsIgnoreCase(v);
	}

	/** 当前用户的角色文字 */
	public static String getRankStr() {
		return UserLoginInfo.getInstances().getIsAdmin() ? "管理员" : "员工";
	}

	/** 能否做积分任务：1 可以（正式付费账套在线时），0 不可以 */
	public static int canOperatePoints() {
		UserLoginInfo info = UserLoginInfo.getInstances();
		// A set login flag rules out points tasks; otherwise the answer follows online mode.
		if (info.getLoginFlag())
			return 0;
		return isOnlinePattern() ? 1 : 0;
	}

	/**
	 * 账套可否继续业务操作。过期（试用到期未付费）的账套不能操作，弹出到期提示并返回 false。
	 */
	public static boolean getBusiCanExcu() {
		// Edition 2 is never blocked. In other editions the deadline flag blocks, and the timeout
		// dialog appears only when BaseActivity.baseAct exists.
		if (2 != getProductType() && UserLoginInfo.getInstances().getIsDeadLine()) {
			if (BaseActivity.baseAct != null)
				BaseActivity.baseAct.showTimeoutDialog();
			return false;
		}
		return true;
	}

	// ---------------------------------------------------------------- 权限

	/** 菜单权限 */
	public static boolean getPermByMenuId(String menuId, String perm) {
		UserLoginInfo info = UserLoginInfo.getInstances();
		if (info.getIsAdmin())
			return true;
		// Checked after the admin test, so an administrator gets true even when both arguments are
		// null.
		if (menuId == null || perm == null)
			return false;
		JSONArray menus = info.getLoginUserPerm();
		if (menus == null)
			return false;
		for (int i = 0; i < menus.length(); i++) {
			JSONObject menu = menus.optJSONObject(i);
			// Only the first entry with a matching MenuId is used; a later duplicate is ignored.
			if (menu != null && menuId.equals(menu.optString("MenuId"))) {
				// Perms may be a JSON array or a comma-separated string.
				return codeListContains(menu.opt("Perms"), perm);
			}
		}
		return false;
	}

	/** 基础权限（价格可见、查看他人单据等） */
	public static boolean getBasePerm(String perm) {
		if (UserLoginInfo.getInstances().getIsAdmin())
			return true;
		JSONObject login = getLoginJson();
		// Missing or unparsable login data denies every base permission to non-administrators.
		return login != null && codeListContains(login.opt("BasePerms"), perm);
	}

	/** 是否有任一价格权限；没有时界面只显示“已填写” */
	public static boolean checkIsHasPricePerm() {
		// Perm_CBPrice and Perm_ZDPrice do not count toward this check.
		return getBasePerm(Perm_LSPrice) || getBasePerm(Perm_PFPrice)
				|| getBasePerm(Perm_JHPrice) || getBasePerm(Perm_ClientRankPrice);
	}

	/** 能否新增盘点（盘点锁账时可去解锁） */
	public static boolean getInventoryPerm() {
		return getPermByMenuId(BaseActivity.invMenuId, PERM_ADD_EDIT);
	}

	/**
	 * 全局搜索可查的单据菜单，逗号分隔；空串表示没有。
	 */
	public static String getOverallSearchBillPermission() {
		StringBuilder sb = new StringBuilder();
		for (String menuId : SEARCH_BILL_MENUS) {
			// Menus are checked in array order, so a user who can view only 100101 and 110101 gets
			// "100101,110101".
			if (getPermByMenuId(menuId, PERM_VIEW)) {
				if (sb.length() > 0)
					sb.append(',');
				sb.append(menuId);
			}
		}
		return sb.toString();
	}

	/**
	 * 能否查看单据：自己经手或制单的单据总能看；他人的单据要“查看他人单据”权限，
	 * 其它门店的单据还要“查看其它门店”权限（总部门店除外）。
	 */
	public static boolean getLocalUserCanLookOtherBill(String userId1, String userId2, String branchId) {
		UserLoginInfo info = UserLoginInfo.getInstances();
		if (info.getIsAdmin())
			return true;
		// The branch test comes first, so a bill from another branch is refused even to its own
		// creator unless getIsSysBranch is true or Perm_LookOtherBranch is held. Branch ids
		// compare ignoring case, and an empty or "null" branchId skips the test.
		if (StringUtil.isStringNotEmpty(branchId) && !"null".equals(branchId)
				&& !branchId.equalsIgnoreCase(info.getBranchId())
				&& !info.getIsSysBranch() && !getBasePerm(Perm_LookOtherBranch))
			return false;
		// Either id matching the login user, ignoring case, is enough.
		if (isLoginUser(userId1) || isLoginUser(userId2))
			return true;
		return getBasePerm(Perm_LookOtherBill);
	}

	/** 能否作废他人的单据：自己制单或经手的单据可以，他人的要作废他人单据权限 */
	public static boolean getWriteOffOtherBillPerm(String createUserId, String busiUserId) {
		if (UserLoginInfo.getInstances().getIsAdmin())
			return true;
		if (isLoginUser(createUserId) || isLoginUser(busiUserId))
			return true;
		return getBasePerm(Perm_WriteOffOtherBill);
	}

	/** 能否关闭他人的订单 */
	public static boolean getWriteOffOtherBillPermForCloseOrder(String createUserId, String busiUserId) {
		if (UserLoginInfo.getInstances().getIsAdmin())
			return true;
		if (isLoginUser(createUserId) || isLoginUser(busiUserId))
			return true;
		return getBasePerm(Perm_CloseOtherOrder);
	}

	/**
	 * 作废销售单：未支付的单据（结算方式 0）走关闭流程，按关闭他人订单判断；已支付的按作废他人单据判断。
	 */
	public static boolean getWriteOffOtherBillPermForWriteOffSale(String createUserId, String busiUserId, int accountType) {
		// accountType 0 is checked with the close-order permission; any other value with the
		// write-off permission.
		if (0 == accountType)
			return getWriteOffOtherBillPermForCloseOrder(createUserId, busiUserId);
		return getWriteOffOtherBillPerm(createUserId, busiUserId);
	}

	// ---------------------------------------------------------------- 取值

	/** JSON 取字符串；没有或为 null 时返回空串 */
	public static String getValue(JSONObject json, String key) {
		// isNull catches a JSON null first, so callers get an empty string rather than the text
		// "null".
		if (json == null || key == null || !json.has(key) || json.isNull(key))
			return "";
		Object v = json.opt(key);
		// Non-string values come back as their toString text.
		return v == null ? "" : v.toString();
	}

	/** JSON 取整数；没有、为空或不是数字时返回默认值（true/false 记作 1/0） */
	public static int getValue(JSONObject json, String key, int defaultValue) {
		String v = getValue(json, key).trim();
		if (v.length() == 0)
			return defaultValue;
		// true and false become 1 and 0 before number parsing, which would otherwise reject them.
		if ("true".equalsIgnoreCase(v))
			return 1;
		if ("false".equalsIgnoreCase(v))
			return 0;
		try {
			// Parsed as double and cast, so "12.9" gives 12 and out-of-range values clamp to the
			// int limits; unlike parseDouble, commas are not stripped, so "1,200" gives the
			// default.
			return (int) Double.parseDouble(v);
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	/** JSON 取小数；没有、为空或不是数字时返回默认值 */
	public static double getValue(JSONObject json, String key, double defaultValue) {
		return parseDouble(getValue(json, key), defaultValue);
	}

	/** JSON 取布尔；"1"/"true" 为真 */
	public static boolean getValue(JSONObject json, String key, boolean defaultValue) {
		String v = getValue(json, key).trim();
		if (v.length() == 0)
			return defaultValue;
		// Any non-empty text other than "1" or "true" gives false rather than the default: "yes"
		// gives false.
		return "1".equals(v) || "true".equalsIgnoreCase(v);
	}

	/** Map 取字符串；没有或为 null 时返回空串 */
	public static String getValueFromMap(Map<?, ?> map, String key) {
		if (map == null || key == null)
			return "";
		Object v = map.get(key);
		// JSONObject.NULL stored in a map is treated like a missing value.
		if (v == null || JSONObject.NULL.equals(v))
			return "";
		return v.toString();
	}

	/** Map 取整数 */
	public static int getValueFromMap(Map<?, ?> map, String key, int defaultValue) {
		// Same rules as the JSON integer reader, except that true and false are not mapped, so
		// "true" gives the default.
		String v = getValueFromMap(map, key).trim();
		if (v.length() == 0)
			return defaultValue;
		try {
			return (int) Double.parseDouble(v);
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	/** Map 取小数 */
	public static double getValueFromMap(Map<?, ?> map, String key, double defaultValue) {
		return parseDouble(getValueFromMap(map, key), defaultValue);
	}

	/** Map 取布尔；"1"/"true" 为真 */
	public static boolean getValueFromMap(Map<?, ?> map, String key, boolean defaultValue) {
		String v = getValueFromMap(map, key).trim();
		if (v.length() == 0)
			return defaultValue;
		return "1".equals(v) || "true".equalsIgnoreCase(v);
	}

	/** Intent 附加数据取字符串；没有时返回空串 */
	public static String getValueFromIntent(Intent intent, String key) {
		if (intent == null || key == null)
			return "";
		Bundle extras = intent.getExtras();
		if (extras == null || !extras.containsKey(key))
			return "";
		// Extras of any type are accepted and turned to text: an int extra 5 gives "5".
		Object v = extras.get(key);
		return v == null ? "" : v.toString();
	}

	// ---------------------------------------------------------------- 本地配置

	private static SharedPreferences getPreferences(Context context) {
		// Same preferences file as AndroidUtil's sync records.
		return context.getSharedPreferences(APPConstants.SharedPreferences_URL, Context.MODE_PRIVATE);
	}

	public static String getSharedPreferencesValue(Context context, String key) {
		return getPreferences(context).getString(key, "");
	}

	public static boolean getSharedPreferencesValue(Context context, String key, boolean defaultValue) {
		return getPreferences(context).getBoolean(key, defaultValue);
	}

	public static int getSharedPreferencesValue(Context context, String key, int defaultValue) {
		// getInt and getBoolean throw ClassCastException when the key holds a value of another
		// type.
		return getPreferences(context).getInt(key, defaultValue);
	}

	/** 保存本地配置，返回是否写入成功 */
	public static boolean setSharedPreferencesValue(Context context, String key, boolean value) {
		// commit blocks until written and returns false if the write fails.
		return getPreferences(context).edit().putBoolean(key, value).commit();
	}

	public static boolean setSharedPreferencesValue(Context context, String key, int value) {
		return getPreferences(context).edit().putInt(key, value).commit();
	}

	public static boolean setSharedPreferencesValue(Context context, String key, String value) {
		return getPreferences(context).edit().putString(key, value).commit();
	}

	public static boolean sharedPreferencesContainsKey(Context context, String key) {
		return getPreferences(context).contains(key);
	}

	// ---------------------------------------------------------------- 显示文字

	/**
	 * 商品属性显示文字。属性可为 JSON 数组（对象取 PropertyValue/PropertyText/Value，或直接是字符串）
	 * 或已拼好的文字（逗号、分号、竖线分隔），结果用 separator 连接。
	 */
	public static String formatPropertyList(String propertyList, String separator) {
		// The text "null" counts as having no properties.
		if (StringUtil.isStringEmpty(propertyList) || "null".equals(propertyList))
			return "";
		List<String> values = new ArrayList<String>();
		String text = propertyList.trim();
		// Text starting with "[" is tried as JSON; if it fails to parse, it is split as plain
		// text, so a malformed array still yields values.
		if (text.startsWith("[")) {
			try {
				JSONArray array = new JSONArray(text);
				for (int i = 0; i < array.length(); i++) {
					Object item = array.opt(i);
					String v;
					if (item instanceof JSONObject) {
						JSONObject o = (JSONObject) item;
						// The first non-empty field among these keys wins, in this order.
						v = firstNotEmpty(o, "PropertyValue", "PropertyText", "Value", "Text", "PropertyName");
					} else {
						v = item == null || JSONObject.NULL.equals(item) ? "" : item.toString();
					}
					// Empty items are skipped, so separators never double up.
					if (StringUtil.isStringNotEmpty(v))
						values.add(v.trim());
				}
			} catch (JSONException e) {
				// Values gathered before the parse failed are dropped before the text fallback.
				values.clear();
				splitText(text, values);
			}
		} else {
			splitText(text, values);
		}
		StringBuilder sb = new StringBuilder();
		for (String v : values) {
			// Separators go only between values: "a,b" with separator " / " gives "a / b".
			if (sb.length() > 0)
				sb.append(separator);
			sb.append(v);
		}
		return sb.toString();
	}

	public static String formatPropertyList(String propertyList) {
		return formatPropertyList(propertyList, ",");
	}

	/** 商品名称 规格 属性 */
	public static String formatProductNameWithPropertyAndForm(String productName, String productForm, String propertyList) {
		StringBuilder sb = new StringBuilder(productName == null ? "" : productName);
		// A "null" form is skipped like an empty one, and the parts are joined with single spaces.
		if (StringUtil.isStringNotEmpty(productForm) && !"null".equals(productForm))
			sb.append(' ').append(productForm);
		String property = formatPropertyList(propertyList);
		if (property.length() > 0)
			sb.append(' ').append(property);
		return sb.toString();
	}

	/**
	 * 出入库单据类型文字。ioType "0" 入库、"1" 出库；busiType 为来源单据类型。
	 */
	public static String getIODesc(String ioType, String busiType) {
		// Only "0" means inbound; any other ioType, null included, gives the outbound suffix.
		boolean in = "0".equals(ioType);
		String pre;
		// Several source codes share a label ("3" and "32", "41" and "42"), and unknown codes fall
		// back to the generic label.
		if ("1".equals(busiType))
			pre = "进货";
		else if ("2".equals(busiType))
			pre = "进货退货";
		else if ("3".equals(busiType) || "32".equals(busiType))
			pre = "销售";
		else if ("4".equals(busiType))
			pre = "销售退货";
		else if ("21".equals(busiType))
			pre = "调拨";
		else if ("31".equals(busiType))
			pre = "销售订单";
		else if ("41".equals(busiType) || "42".equals(busiType))
			pre = "线上订单";
		else
			pre = "其他";
		return pre + (in ? "入库" : "出库");
	}

	/** 埋点模块的操作说明 */
	public static String getOperateDescByModuleId(int moduleId) {
		// Unknown module ids give an empty string.
		switch (moduleId) {
			case 1003:
				return "首次登录进入首页";
			case 1004:
				return "进入初始化向导";
			case 1010:
				return "新增商品";
			case 1011:
				return "查看销售单列表";
			case 1012:
				return "新增销售单";
			case 1013:
				return "库存查询";
			case 1016:
				return "库存状况";
			case 1022:
				return "新增客户";
			case 1033:
				return "初始化向导第一步";
			case 1034:
				return "初始化向导第二步";
			default:
				return "";
		}
	}

	// ---------------------------------------------------------------- 图片文件

	/** 相册返回的 content:// 地址转成文件路径 */
	public static String getFilePathFromContentUri(Uri uri, ContentResolver resolver) {
		if (uri == null)
			return null;
		if ("file".equalsIgnoreCase(uri.getScheme()))
			return uri.getPath();
		String path = null;
		Cursor cursor = null;
		try {
			cursor = resolver.query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				// getColumnIndexOrThrow throws when the provider has no such column, and the catch
				// leaves the path null.
				path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return path;
	}

	/** 路径或地址中的文件名 */
	public static String getImgName(String path) {
		if (path == null)
			return "";
		String p = path;
		// The query string is cut off first: "/a/b/c.jpg?x=1" gives "c.jpg", and a path ending in
		// "/" gives an empty string.
		int q = p.indexOf('?');
		if (q >= 0)
			p = p.substring(0, q);
		int i = p.lastIndexOf('/');
		return i >= 0 ? p.substring(i + 1) : p;
	}

	// ---------------------------------------------------------------- 内部

	private static boolean isLoginUser(String userId) {
		String me = UserLoginInfo.getInstances().getUserId();
		// Ids compare ignoring case, and an empty id never matches.
		return StringUtil.isStringNotEmpty(userId) && me != null && userId.equalsIgnoreCase(me);
	}

	private static JSONObject getLoginJson() {
		// The login data may already be a JSONObject or any object whose text is JSON; text that
		// does not parse gives null.
		Object data = UserLoginInfo.getInstances().getLoginData();
		if (data instanceof JSONObject)
			return (JSONObject) data;
		if (data != null) {
			try {
				return new JSONObject(data.toString());
			} catch (JSONException e) {
				return null;
			}
		}
		return null;
	}

	/** 权限列表（JSON 数组或逗号分隔文字）是否包含该编码 */
	private static boolean codeListContains(Object list, String code) {
		if (list == null || code == null)
			return false;
		// Items are trimmed and compared by exact case; a non-array value is split on commas, so
		// "PERM_VIEW, PERM_ADD" contains PERM_ADD.
		if (list instanceof JSONArray) {
			JSONArray array = (JSONArray) list;
			for (int i = 0; i < array.length(); i++) {
				if (code.equals(array.optString(i).trim()))
					return true;
			}
			return false;
		}
		for (String s : list.toString().split(",")) {
			if (code.equals(s.trim()))
				return true;
		}
		return false;
	}

	private static double parseDouble(String v, double defaultValue) {
		if (v == null || v.trim().length() == 0)
			return defaultValue;
		try {
			// Commas are removed first, so "1,234.5" parses as 1234.5.
			return Double.parseDouble(v.trim().replace(",", ""));
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	private static String firstNotEmpty(JSONObject o, String... keys) {
		for (String k : keys) {
			String v = getValue(o, k);
			if (v.length() > 0)
				return v;
		}
		return "";
	}

	private static void splitText(String text, List<String> values) {
		// Splits on ASCII and full-width commas and semicolons and on "|", trimming each part:
		// "red, L;cotton" gives red, L and cotton.
		for (String s : text.split("[,;|，；]")) {
			if (s.trim().length() > 0)
				values.add(s.trim());
		}
	}
}
