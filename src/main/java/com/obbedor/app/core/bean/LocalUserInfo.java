/*
 * Keeps the last login record on the device in one lazily created instance. The JSON object is
 * loaded from SharedPreferences when the instance is created. Getters read it, falling back
 * between two key names. setLocalLoginInfo replaces the object in memory and on disk together.
 */
package com.obbedor.app.core.bean;

import android.content.Context;
import android.content.SharedPreferences;

import com.obbedor.app.core.activity.BaseActivity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

/**
 * The user remembered on this device (last login): id, login name, account deadline and the
 * picture switch, kept in the SharedPreferences file "joyin_wise_local_user".
 */
public class LocalUserInfo {

	private static final String PREFS = "joyin_wise_local_user";
	private static final String KEY_INFO = "LocalLoginInfo";
	private static final String KEY_OPEN_PIC = "LocalIsOpenPic";

	private static LocalUserInfo instance;

	private final SharedPreferences sp;
	private JSONObject info;

	private LocalUserInfo(Context context) {
		sp = context.getApplicationContext().getSharedPreferences(PREFS, 0);
		JSONObject j;
		try {
			// A missing entry parses as "{}". A stored value that is not valid JSON also ends up
			// as an empty object, so getters return their defaults instead of failing.
			j = new JSONObject(sp.getString(KEY_INFO, "{}"));
		} catch (Exception e) {
			j = new JSONObject();
		}
		info = j;
	}

	public static synchronized LocalUserInfo getInstances(Context context) {
		// With no instance yet and a null context this returns null; once an instance exists,
		// later contexts are ignored.
		if (instance == null && context != null)
			instance = new LocalUserInfo(context);
		return instance;
	}

	/** 使用当前界面 */
	public static LocalUserInfo getInstances() {
		return getInstances(BaseActivity.baseAct);
	}

	/** 保存最近一次登录的信息（本地登录记录行） */
	public void setLocalLoginInfo(JSONObject loginInfo) {
		info = loginInfo == null ? new JSONObject() : loginInfo;
		sp.edit().putString(KEY_INFO, info.toString()).apply();
	}

	public String getId() {
		return info.optString("Id", info.optString("UserId", ""));
	}

	public String getLoginName() {
		return info.optString("LoginName", info.optString("UserLoginName", ""));
	}

	/** 账套到期日；没有时为今天 */
	public Date getDeadLine() {
		String s = info.optString("DeadLine", info.optString("DeadLineDate", ""));
		// A value with a time part is cut to its first ten characters, the yyyy-MM-dd prefix.
		// Shorter or unparseable values fall through to the current date.
		if (s.length() >= 10) {
			try {
				return new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).parse(s.substring(0, 10));
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		return new Date();
	}


	public void setIsOpenPic(int isOpenPic) {
		sp.edit().putInt(KEY_OPEN_PIC, isOpenPic).apply();
	}
}
