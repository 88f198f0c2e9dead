/*
 * Static helpers that wrap Android system services for the rest of the app: toasts, the soft
 * keyboard, screen metrics, alert dialogs, package and device details, network state, bitmap
 * shaping, and per-user sync records kept in SharedPreferences. Several helpers fall back to
 * APPConstants.appContext when given no Context, and return a default value when that is null too:
 * an empty string, "official", false or DEFAULT_PACKAGE. The sync-record helpers share one
 * preferences file and build each key from the lowercased user id, an underscore and a fixed name,
 * so records of different users on one device stay apart. getUpdateDBTime feeds
 * hasMoreThan7DaysNotSynced, which reads the stored text back through parseTime.
 */
package com.obbedor.app.core.common;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.obbedor.app.core.bean.UserLoginInfo;
import com.obbedor.wise.seller.R;

import java.io.File;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Android 相关工具：提示、软键盘、屏幕尺寸、版本与设备信息、网络状态、对话框、本地库同步记录。
 */
public class AndroidUtil {

	/**
	 * Returned by getPakeageName only while no application context has been set.
	 */
	private static final String DEFAULT_PACKAGE = "com.obbedor.wise.seller.order";
	/** 本地库同步记录所在的 SharedPreferences 键 */
	private static final String KEY_UPDATE_DB_TIME = "UpdateDBTime";
	/**
	 * Per-user flag name; userKey prefixes it with the user id.
	 */
	private static final String KEY_OVERRIDE_DB = "IsOverrideDB";
	/**
	 * Meta-data name that getChannelName looks up in the application's manifest entry.
	 */
	private static final String KEY_CHANNEL = "CHANNEL";
	/**
	 * 7 × 24 × 60 × 60 × 1000 = 604,800,000 ms.
	 */
	private static final long SEVEN_DAYS_MS = 7L * 24 * 60 * 60 * 1000;

	/**
	 * The last toast shown, shared by all callers, so that the next showToastMessage can cancel it
	 * and messages replace each other instead of queueing.
	 */
	private static Toast toast;

	/**
	 * Set elsewhere in APPConstants and may still be null early on, which is why most callers here
	 * check it before use.
	 */
	private static Context appContext() {
		return APPConstants.appContext;
	}

	/**
	 * 显示提示；连续提示时复用同一个 Toast，只显示最后一条。
	 */
	public static void showToastMessage(Context context, CharSequence msg, int duration) {
		// A null argument falls back to the application context, and the method returns silently
		// when neither exists.
		Context ctx = context != null ? context : appContext();
		if (ctx == null)
			return;
		if (toast != null)
			toast.cancel();
		// The toast is built on the application context where there is one, so the static field
		// does not keep an Activity reachable after it closes.
		toast = Toast.makeText(ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx, msg, duration);
		toast.show();
	}

	/** 短时提示 */
	public static void showToast(CharSequence msg) {
		showToastMessage(appContext(), msg, Toast.LENGTH_SHORT);
	}

	/** 隐藏当前界面的软键盘 */
	public static void hideSoftInputFromWindow(Activity activity) {
		if (activity == null)
			return;
		View focus = activity.getCurrentFocus();
		// With no focused view, the decor view's window token is used, so the keyboard can still
		// be dismissed on a screen where nothing has focus.
		if (focus == null)
			focus = activity.getWindow().getDecorView();
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null)
			imm.hideSoftInputFromWindow(focus.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	}

	/** 弹出软键盘 */
	public static void showSoftInputFromWindow(Activity activity) {
		if (activity == null)
			return;
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null)
			imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
	}

	/** 隐藏指定输入框的软键盘 */
	public static void hideSoftInput(Context context, View view) {
		if (context == null || view == null)
			return;
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Flag 0 sets no hide restriction, whereas hideSoftInputFromWindow above passes
		// HIDE_NOT_ALWAYS.
		if (imm != null)
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	private static DisplayMetrics metrics(Context context) {
		DisplayMetrics dm = new DisplayMetrics();
		// Prefers the default display's metrics from WindowManager, and uses the resources'
		// metrics only when that service is unavailable.
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		if (wm != null)
			wm.getDefaultDisplay().getMetrics(dm);
		else
			dm = context.getResources().getDisplayMetrics();
		return dm;
	}

	/** 屏幕宽度（像素） */
	public static int getScreenWidth(Context context) {
		return metrics(context).widthPixels;
	}

	/** 屏幕高度（像素） */
	public static int getScreenHeight(Context context) {
		return metrics(context).heightPixels;
	}

	/** dp 转 px */
	public static int dip2px(Context context, float dpValue) {
		float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before the int cast rounds to the nearest pixel: at density 2.75, 10 dp gives
		// 27.5 + 0.5 = 28.0, so 28 px rather than a truncated 27.
		return (int) (dpValue * scale + 0.5f);
	}

	/**
	 * 提示对话框：message 为内容，title 为标题，确定/取消按钮文字为空时不显示该按钮。
	 */
	public static Dialog initDialog(Context context, String message, String title, String positiveText, String negativeText,
			DialogInterface.OnClickListener positiveListener, DialogInterface.OnClickListener negativeListener, boolean cancelable) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		// The title is trimmed, and a null title leaves the dialog without one.
		if (title != null)
			builder.setTitle(title.trim());
		builder.setMessage(message);
		if (positiveText != null)
			builder.setPositiveButton(positiveText, positiveListener);
		if (negativeText != null)
			builder.setNegativeButton(negativeText, negativeListener);
		// With cancelable false, the back key does not dismiss the dialog, so one of its buttons
		// must.
		builder.setCancelable(cancelable);
		return builder.create();
	}

	/**
	 * 带补充说明的提示对话框：message 下方显示 tip；tipLines 为补充说明前空出的行数。
	 */
	public static Dialog initDialog(Context context, String message, String tip, String title, String positiveText, String negativeText,
			DialogInterface.OnClickListener positiveListener, DialogInterface.OnClickListener negativeListener, boolean cancelable, int tipLines) {
		// A null message is treated as empty, so the tip can still be shown on its own.
		StringBuilder text = new StringBuilder(message == null ? "" : message);
		if (tip != null && tip.length() > 0) {
			// At least one newline is always inserted: tipLines 0 or 1 both give one line break,
			// while tipLines 3 gives three, leaving two blank lines before the tip.
			for (int i = 0; i < Math.max(1, tipLines); i++)
				text.append('\n');
			text.append(tip);
		}
		return initDialog(context, text.toString(), title, positiveText, negativeText, positiveListener, negativeListener, cancelable);
	}

	/**
	 * 确认对话框（无标题）：iconId 非 0 时显示该图标。
	 */
	public static Dialog initSureDialog(int iconId, Context context, String message, String positiveText, String negativeText,
			DialogInterface.OnClickListener positiveListener, DialogInterface.OnClickListener negativeListener, boolean cancelable) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		// 0 is never a valid resource id, so it serves as the "no icon" value.
		if (iconId != 0)
			builder.setIcon(iconId);
		builder.setMessage(message);
		if (positiveText != null)
			builder.setPositiveButton(positiveText, positiveListener);
		if (negativeText != null)
			builder.setNegativeButton(negativeText, negativeListener);
		builder.setCancelable(cancelable);
		return builder.create();
	}

	/** 设备型号 */
	public static String getPhoneMode() {
		// Null is mapped to an empty string so callers can concatenate the result without a guard.
		return Build.MODEL == null ? "" : Build.MODEL;
	}

	/** 系统 SDK 版本号 */
	public static int getSDKVersion() {
		return Build.VERSION.SDK_INT;
	}

	/**
	 * Returns null both when no context is available and when the package manager does not know
	 * the name; the public getters turn null into an empty string.
	 */
	private static PackageInfo packageInfo(Context context) {
		Context ctx = context != null ? context : appContext();
		if (ctx == null)
			return null;
		try {
			return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	/** 应用版本名 */
	public static String getAppVersionName(Context context) {
		PackageInfo info = packageInfo(context);
		return info == null || info.versionName == null ? "" : info.versionName;
	}

	/** 程序版本名（随请求上送） */
	public static String getProgramVersionName(Context context) {
		// Returns exactly what getAppVersionName returns.
		return getAppVersionName(context);
	}

	/** 应用包名 */
	public static String getPakeageName() {
		Context ctx = appContext();
		return ctx == null ? DEFAULT_PACKAGE : ctx.getPackageName();
	}

	/** 渠道名：清单 application 中 meta-data CHANNEL 的值，没有时为 "official" */
	public static String getChannelName(Context context) {
		Context ctx = context != null ? context : appContext();
		if (ctx == null)
			return "official";
		try {
			// metaData is null when the manifest declares no meta-data at all, so it is checked
			// before the entry; String.valueOf turns numeric values, which the platform stores as
			// Integer, into text.
			ApplicationInfo ai = ctx.getPackageManager().getApplicationInfo(ctx.getPackageName(), PackageManager.GET_META_DATA);
			if (ai != null && ai.metaData != null && ai.metaData.get(KEY_CHANNEL) != null)
				return String.valueOf(ai.metaData.get(KEY_CHANNEL));
		} catch (PackageManager.NameNotFoundException e) {
			// 取默认值
		}
		return "official";
	}

	/** 设备标识（ANDROID_ID） */
	public static String getDeviceId(Context context) {
		String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		return id == null ? "" : id;
	}

	/** 系统日期格式，如 yyyy-MM-dd */
	public static String getSystemDateFormat(Context context) {
		// The platform supplies a DateFormat for the user's date setting; its pattern text is only
		// readable when it is a SimpleDateFormat, otherwise the fixed pattern is returned.
		DateFormat df = android.text.format.DateFormat.getDateFormat(context);
		if (df instanceof SimpleDateFormat)
			return ((SimpleDateFormat) df).toPattern();
		return "yyyy-MM-dd";
	}

	/** 应用是否在后台运行 */
	public static boolean isAppRunBackground(Context context) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// A missing service, a null process list or no process named after the package all count
		// as running in the background.
		if (am == null)
			return true;
		List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
		if (processes == null)
			return true;
		for (ActivityManager.RunningAppProcessInfo p : processes) {
			// Only the process whose name equals the package name is checked, and any importance
			// other than exactly IMPORTANCE_FOREGROUND counts as background.
			if (p.processName.equals(context.getPackageName()))
				return p.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
		}
		return true;
	}

	/** 当前是否有可用网络（可加载网络图片） */
	public static boolean isCanLoadWebPicture() {
		Context ctx = appContext();
		if (ctx == null)
			return false;
		ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null)
			return false;
		NetworkInfo info = cm.getActiveNetworkInfo();
		// Reports only whether an active network is connected, not whether any server can be
		// reached.
		return info != null && info.isConnected();
	}

	/** Drawable 转 Bitmap */
	public static Bitmap drawableToBitamp(Drawable drawable) {
		if (drawable == null)
			return null;
		// A BitmapDrawable hands back its own bitmap object rather than a new drawing.
		if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null)
			return ((BitmapDrawable) drawable).getBitmap();
		// Drawables without an intrinsic size report -1 (a plain ColorDrawable, for one); Math.max
		// turns that into 1 because createBitmap rejects sizes below 1.
		int w = Math.max(1, drawable.getIntrinsicWidth());
		int h = Math.max(1, drawable.getIntrinsicHeight());
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		// Bounds must be set before draw, otherwise the drawable paints into empty bounds.
		drawable.setBounds(0, 0, w, h);
		drawable.draw(canvas);
		return bitmap;
	}

	/** 裁成圆形 */
	public static Bitmap toRoundBitmap(Bitmap bitmap) {
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		// The circle's diameter is the shorter side: a 200×100 bitmap yields a 100×100 result.
		int size = Math.min(w, h);
		Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		RectF dst = new RectF(0, 0, size, size);
		// The oval is drawn first on a transparent canvas; switching to SRC_IN then keeps the
		// bitmap's pixels only where the oval has alpha, so everything outside the circle stays
		// transparent.
		canvas.drawARGB(0, 0, 0, 0);
		canvas.drawOval(dst, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		// The source rect is the centered square: for 200×100 with size 100 it runs from left 50,
		// top 0 to right 150, bottom 100.
		Rect src = new Rect((w - size) / 2, (h - size) / 2, (w + size) / 2, (h + size) / 2);
		canvas.drawBitmap(bitmap, src, dst, paint);
		return output;
	}

	/** 默认企业图标 */
	public static int getDefaultIcon() {
		return R.drawable.ic_launcher;
	}

	/** 企业图标网络地址 */
	public static String getIconUrl(Context context) {
		String url = UserLoginInfo.getInstances().getContactLogo();
		return url == null ? "" : url;
	}

	/**
	 * 企业图标：读取账户信息页保存的圆形图标（缓存目录下，文件名记在 SharedPreferences 中），没有时用默认图标。
	 */
	public static Bitmap getIcon(Context context, Context activity) {
		SharedPreferences shared = context.getSharedPreferences(APPConstants.SharedPreferences_URL, Context.MODE_PRIVATE);
		// The file name is stored under the login name plus _Circle_ContactLogo, so each account
		// keeps its own saved icon.
		String fileName = shared.getString(UserLoginInfo.getInstances().getUserLoginName() + "_Circle_ContactLogo", "");
		if (StringUtil.isStringNotEmpty(fileName)) {
			// 与 BaseActivity.getCachePath 相同：外部缓存目录，没有时用内部缓存目录
			File cacheDir = activity.getExternalCacheDir();
			if (cacheDir == null)
				cacheDir = activity.getCacheDir();
			File file = new File(cacheDir, fileName);
			if (file.exists()) {
				// decodeFile returns null for an unreadable file, which falls through to the
				// default icon rather than failing.
				Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
				if (bitmap != null)
					return bitmap;
			}
		}
		return BitmapFactory.decodeResource(context.getResources(), getDefaultIcon());
	}

	/**
	 * 快捷菜单图标：资源名 menu_icon_&lt;n&gt; 的图片，没有时用默认图标。
	 */
	public static int getMenuItemIcon(int iconIndex) {
		Context ctx = appContext();
		if (ctx != null) {
			// getIdentifier looks up the drawable by name at run time and returns 0 when none
			// exists; iconIndex 5 looks for menu_icon_5.
			int id = ctx.getResources().getIdentifier("menu_icon_" + iconIndex, "drawable", ctx.getPackageName());
			if (id != 0)
				return id;
		}
		return getDefaultIcon();
	}

	private static SharedPreferences syncPrefs() {
		// Precondition: appContext must already be set before any sync-record method is called.
		return appContext().getSharedPreferences(APPConstants.SharedPreferences_URL, Context.MODE_PRIVATE);
	}

	private static String userKey(String key) {
		String userId = UserLoginInfo.getInstances().getUserId();
		// Keys are per user: user id "AB12" turns the time key into ab12_UpdateDBTime. Locale.US
		// keeps the lowercasing independent of the device language, and a null id gives a key that
		// starts with a bare underscore.
		return (userId == null ? "" : userId.toLowerCase(Locale.US)) + "_" + key;
	}

	/** 上次同步（下载本地库）时间 */
	public static String getUpdateDBTime() {
		return syncPrefs().getString(userKey(KEY_UPDATE_DB_TIME), "");
	}

	/** 记录同步时间 */
	public static void saveUpdateDBTime(String time) {
		// commit writes synchronously, so the value is on disk when the call returns.
		syncPrefs().edit().putString(userKey(KEY_UPDATE_DB_TIME), time).commit();
	}

	/** 本地库是否已被服务器数据覆盖（下载过） */
	public static boolean getIsOverrideDB() {
		return syncPrefs().getBoolean(userKey(KEY_OVERRIDE_DB), false);
	}

	public static void saveOverrideDB(boolean override) {
		syncPrefs().edit().putBoolean(userKey(KEY_OVERRIDE_DB), override).commit();
	}

	/** 清除本地库下载记录（同步时间与覆盖标记） */
	public static void clearDbDownloadRecord() {
		// Both entries are removed through one editor, so a single commit drops them together.
		syncPrefs().edit().remove(userKey(KEY_UPDATE_DB_TIME)).remove(userKey(KEY_OVERRIDE_DB)).commit();
	}

	/**
	 * 当前数据库版本的本地库文件是否存在。路径与 DBHelper.getDbFilePath 相同（DBHelper.PATH + 用户库名），
	 * 在此直接拼出，以免本类依赖数据库层。
	 */
	public static boolean getNowVersionDBIsExist() {
		return new File("data/data/" + getPakeageName() + "/files/" + UserLoginInfo.getInstances().getAllDbName()).exists();
	}

	/** 是否超过 7 天未同步（从未同步也算） */
	public static boolean hasMoreThan7DaysNotSynced() {
		String time = getUpdateDBTime();
		// An empty stored time means no sync was ever recorded, which counts as overdue.
		if (StringUtil.isStringEmpty(time))
			return true;
		Date last = parseTime(time);
		// Unparsable text also counts as overdue. Otherwise more than 604,800,000 ms must have
		// passed, so exactly seven days is not yet overdue.
		return last == null || System.currentTimeMillis() - last.getTime() > SEVEN_DAYS_MS;
	}

	private static Date parseTime(String time) {
		// Patterns are tried from most to least detailed, in the device's default time zone. A
		// value with hours and minutes but no seconds fails the first two and matches the third.
		// Each try uses a fresh SimpleDateFormat, because parse keeps state.
		String[] patterns = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd"};
		for (String p : patterns) {
			try {
				return new SimpleDateFormat(p, Locale.US).parse(time);
			} catch (ParseException e) {
				// 试下一个格式
			}
		}
		return null;
	}
}
