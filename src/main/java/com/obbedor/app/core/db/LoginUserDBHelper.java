/*
 * Keeps an SQLite database of users who have logged in on the device, menu definitions and
 * per-user quick menus. All access goes through static synchronized methods, which open a shared
 * helper lazily through getDB. Creating or upgrading the database creates the three tables if they
 * are missing and reloads the menu rows from the bundled JSON resource. Queries return each row as
 * a JSONObject with every value as text.
 */
package com.obbedor.app.core.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.common.LogUtil;
import com.obbedor.wise.seller.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 本机登录信息库：在本设备登录过的用户（sys_local_user）、菜单定义（local_menu）
 * 和用户的快捷菜单（Local_User_QuickMenu）。与账套数据库（DBHelper）分开，退出登录后仍保留。
 * 菜单定义随程序发布（res/raw/local_menu.json），建库或升级时写入 local_menu。
 */
public class LoginUserDBHelper extends SQLiteOpenHelper {

	private static final String TAG = "LoginUserDBHelper";

	private static final String DB_NAME = "joyin_login_user.db";

	/**
	 * Raising this number makes SQLiteOpenHelper call onUpgrade on the next open, which reloads
	 * the bundled menus.
	 */
	private static final int DB_VERSION = 3;

	/** local_menu 的列，与 local_menu.json 中每行的键相同 */
	private static final String[] MENU_COLUMNS = {"MenuId", "ParentId", "MenuName", "MenuIcon", "MenuType",
			"MenuDetail", "ListAct", "NewAct", "OrderListAct", "OrderAddAct", "CanAdd", "SortNo"};

	/**
	 * This single shared helper is replaced by getDB when the application context changes.
	 */
	private static LoginUserDBHelper helper;

	private final Context context;

	private LoginUserDBHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
		this.context = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// IF NOT EXISTS lets onUpgrade rerun this method without dropping existing users or quick
		// menus.
		db.execSQL("CREATE TABLE IF NOT EXISTS sys_local_user("
				+ "id text primary key,"
				+ "user_id text,"
				+ "login_name text,"
				+ "user_name text,"
				+ "contact_id text,"
				+ "contact_name text,"
				+ "dead_line text,"
				+ "is_open_pic int default 0,"
				+ "last_login_date text,"
				+ "is_last_login int default 0)");
		db.execSQL("CREATE TABLE IF NOT EXISTS local_menu("
				+ "MenuId text primary key,"
				+ "ParentId text,"
				+ "MenuName text,"
				+ "MenuIcon text,"
				+ "MenuType int default 0,"
				+ "MenuDetail text,"
				+ "ListAct text,"
				+ "NewAct text,"
				+ "OrderListAct text,"
				+ "OrderAddAct text,"
				+ "CanAdd int default 0,"
				+ "SortNo int default 0)");
		db.execSQL("CREATE TABLE IF NOT EXISTS Local_User_QuickMenu("
				+ "Id text primary key,"
				+ "UserId text,"
				+ "MenuId text,"
				+ "UpdateDate text)");
		// This uses the database handed to onCreate. Calling getDB here would reopen the database
		// while it is still being created.
		loadMenus(db);
	}

	/** 把随程序发布的菜单定义写入 local_menu（已有的同编号菜单被替换） */
	private void loadMenus(SQLiteDatabase db) {
		try {
			JSONArray menus = new JSONArray(readMenuFile());
			// The statement is built once: "insert or replace into local_menu(MenuId,...,SortNo)
			// values(?,...,?)" with one placeholder per column in MENU_COLUMNS.
			StringBuilder sql = new StringBuilder("insert or replace into local_menu(");
			StringBuilder marks = new StringBuilder();
			for (int i = 0; i < MENU_COLUMNS.length; i++) {
				sql.append(i == 0 ? "" : ",").append(MENU_COLUMNS[i]);
				marks.append(i == 0 ? "?" : ",?");
			}
			sql.append(") values(").append(marks).append(')');
			for (int i = 0; i < menus.length(); i++) {
				JSONObject menu = menus.getJSONObject(i);
				Object[] args = new Object[MENU_COLUMNS.length];
				for (int c = 0; c < MENU_COLUMNS.length; c++)
					args[c] = menu.opt(MENU_COLUMNS[c]);
				db.execSQL(sql.toString(), args);
			}
		} catch (IOException | JSONException e) {
			// The error is only logged. Database creation carries on, and menu rows written before
			// the failure stay.
			LogUtil.e(TAG, "loadMenus: " + e.toString());
		}
	}

	private String readMenuFile() throws IOException {
		// try-with-resources closes the raw resource stream even if reading fails.
		try (InputStream in = context.getResources().openRawResource(R.raw.local_menu)) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) > 0)
				out.write(buf, 0, n);
			return new String(out.toByteArray(), StandardCharsets.UTF_8);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Existing tables are kept. Menus are rewritten with insert or replace, so changed
		// definitions take over, while rows no longer in the file remain.
		onCreate(db);
	}

	private static synchronized SQLiteDatabase getDB() {
		// BaseActivity.baseContext must be set before the first database call.
		Context app = BaseActivity.baseContext.getApplicationContext();
		// 应用重建（另一个 Application 实例）后按新的上下文重新打开
		if (helper == null || helper.context != app)
			helper = new LoginUserDBHelper(app);
		// The first getWritableDatabase call creates or upgrades the file, which runs onCreate or
		// onUpgrade.
		return helper.getWritableDatabase();
	}

	/** 执行一条更新语句；出错只记日志 */
	public static synchronized void exeSQL(String sql) {
		// All these methods are static synchronized, so they share the class lock with getDB and
		// run one at a time.
		LogUtil.d(TAG, sql);
		try {
			getDB().execSQL(sql);
		} catch (Exception e) {
			LogUtil.e(TAG, "exeSQL: " + e.toString());
		}
	}

	/** 执行一条带参数（?）的更新语句；出错只记日志 */
	public static synchronized void exeSQL(String sql, Object[] args) {
		LogUtil.d(TAG, sql);
		try {
			getDB().execSQL(sql, args);
		} catch (Exception e) {
			LogUtil.e(TAG, "exeSQL: " + e.toString());
		}
	}

	/** 在一个事务中执行多条语句，任一条出错全部回滚 */
	public static synchronized void exeSQLList(List<String> sqlList) {
		// getDB is called outside the try, so a failure to open the database reaches the caller.
		SQLiteDatabase db = getDB();
		db.beginTransaction();
		try {
			for (String sql : sqlList) {
				LogUtil.d(TAG, sql);
				db.execSQL(sql);
			}
			db.setTransactionSuccessful();
		} catch (Exception e) {
			LogUtil.e(TAG, "exeSQLList: " + e.toString());
		} finally {
			db.endTransaction();
		}
	}

	/** 查询多行，每行一个 JSONObject（列名为键，空值为空串） */
	public static synchronized JSONArray queryJSONArray(String sql, String[] selectionArgs) throws JSONException {
		LogUtil.d(TAG, sql);
		JSONArray array = new JSONArray();
		Cursor cursor = null;
		try {
			// Unlike exeSQL, query errors are not caught and reach the caller.
			cursor = getDB().rawQuery(sql, selectionArgs);
			while (cursor.moveToNext())
				array.put(toJSONObject(cursor));
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return array;
	}

	/** 查询第一行；没有数据时返回 null */
	public static synchronized JSONObject queryJSONObject(String sql, String[] selectionArgs) throws JSONException {
		LogUtil.d(TAG, sql);
		Cursor cursor = null;
		try {
			cursor = getDB().rawQuery(sql, selectionArgs);
			if (cursor.moveToFirst())
				return toJSONObject(cursor);
			return null;
		} finally {
			if (cursor != null)
				cursor.close();
		}
	}

	private static JSONObject toJSONObject(Cursor cursor) throws JSONException {
		JSONObject obj = new JSONObject();
		String[] columns = cursor.getColumnNames();
		for (int i = 0; i < columns.length; i++) {
			// Every column is read with getString, so integers such as MenuType come back as text
			// like "0". SQL NULL becomes "".
			String value = cursor.isNull(i) ? "" : cursor.getString(i);
			obj.put(columns[i], value);
		}
		return obj;
	}
}
