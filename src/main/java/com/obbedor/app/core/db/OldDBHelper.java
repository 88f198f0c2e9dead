/*
 * Wraps one shared SQLite connection to the older local database and turns query results into
 * JSON. The static `db` handle is opened by `initDB`, reopened on demand by the `querySQL`
 * overloads, and read by every other method through them. Rows are converted to JSON by
 * `DBHelper.queryJSONObject`. The `createUpTemp*` methods read each entry of `CP_Data_Version_M`,
 * look up the row it points to (`TableName`, `KeyName`, `KeyValue`) and tag it with the entry's
 * `Version` as `IsEdit`. They then either write insert statements into a fresh copy of a template
 * database, return those statements, or return the tagged rows as JSON.
 */
package com.obbedor.app.core.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.bean.UserLoginInfo;
import com.obbedor.app.core.common.LogUtil;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OldDBHelper extends SQLiteOpenHelper {
    /**
     * Connection shared by every static method; `dbPath` keeps the path so a closed or missing
     * handle can be reopened from it.
     */
    public static SQLiteDatabase db;
    static String dbPath;

    // 当第一次创建数据库的时候，调用该方法
    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
    }

    // 当更新数据库的时候执行该方法
    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int i, int i1) {

    }

    /**
     * 构造函数
     */
    public OldDBHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    /**
     * Closes any earlier handle before opening the new path, so only one connection is held;
     * `CREATE_IF_NECESSARY` creates the file when it does not exist.
     */
    public static void initDB(String dbPath) {
        OldDBHelper.dbPath = dbPath;
        if(db != null)
        {
            db.close();
        }
        db = SQLiteDatabase.openDatabase(OldDBHelper.dbPath, null, SQLiteDatabase.CREATE_IF_NECESSARY);
    }

    /**
     * Closes the connection but leaves `db` non-null; the next `querySQL` sees `isOpen()` false
     * and reopens from `dbPath`.
     */
    public static void clearDB() {
        if(db != null)
        {
            db.close();
        }
    }

    /**
     * 执行查询sql
     *
     * @param SQL
     * @return
     */
    public static Cursor querySQL(String SQL, String[] args) {
        // Returns null when opening or querying throws, since the exception is only printed, so
        // callers must null-check the cursor and close it themselves.
        Cursor result = null;
        try {
            if(db == null || !db.isOpen())
                db = SQLiteDatabase.openDatabase(OldDBHelper.dbPath, null, SQLiteDatabase.CREATE_IF_NECESSARY);

            result = db.rawQuery(SQL, args);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 执行查询sql
     *
     * @param table
     * @param SQL
     * @return
     */
    public static Cursor querySQL(String table, String[] columns, String SQL, String[] args, String groupby, String having, String orderby) {
        // Same reopen-and-catch handling as the raw overload, with the clauses passed separately
        // to `SQLiteDatabase.query`.
        Cursor result = null;
        try {
            if(db == null || !db.isOpen())
                db = SQLiteDatabase.openDatabase(OldDBHelper.dbPath, null, SQLiteDatabase.CREATE_IF_NECESSARY);

            result = db.query(table, columns, SQL, args, groupby, having, orderby);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 执行查询sql，返回JSONArray格式结果
     *
     * @param SQL
     * @return JSONArray
     * @throws JSONException
     */
    public static JSONArray queryJSONArray(String SQL, String[] args) throws JSONException {
        LogUtil.d("OldDBHelper", SQL);
        // A failed query yields an empty array rather than null, because the loop is skipped for a
        // null cursor.
        JSONArray result = new JSONArray();
        Cursor rs = null;
        rs = querySQL(SQL, args);

        if (rs != null) {
            while (rs.moveToNext()) {
                result.put(DBHelper.queryJSONObject(rs));
            }
        }

        if (rs != null)
            rs.close();

        return result;
    }

    /**
     * 执行查询sql，返回JSONObject格式结果
     *
     * @param SQL
     * @return JSONObject
     * @throws JSONException
     */
    public static JSONObject queryJSONObject(String SQL, String[] args) throws JSONException {
        LogUtil.d("OldDBHelper", SQL);
        // Reads only the first row; the result is null both when the query returns no rows and
        // when it failed and gave no cursor.
        JSONObject result = null;
        Cursor rs = null;
        rs = querySQL(SQL, args);

        if (rs != null) {
            if (rs.moveToNext()) {
                result = DBHelper.queryJSONObject(rs);
                rs.close();
            } else {
                if (rs != null) {
                    rs.close();
                }
                return null;
            }
        }
        return result;
    }

    public static int getOffLineDataCount() {
        try {
            // The count is aliased to `count` so it can be read back by that key; 0 is returned
            // for a missing row or a JSON error.
            JSONObject rs = queryJSONObject("select count(*) count from CP_Data_Version_M", null);
            if (rs != null && rs.has("count"))
                return rs.getInt("count");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * 创建一个临时的数据量小的数据库
     * @throws JSONException
     */
    public static String createUpTempDbFile() throws JSONException {
        return createUpTempDbFile(queryJSONArray("select * from CP_Data_Version_M", null));
    }

    /**
     * 创建一个临时的数据量小的数据库
     */
    public static String createUpTempDbFile(JSONArray jsonArray) {

        // With null or empty input the try body is skipped and null is returned, so no file is
        // created.
        List<String> sqlList = null;
        SQLiteDatabase tempDb = null;
        String tempDbName = null;
        try {
            if (jsonArray != null && jsonArray.length() > 0) {

                // Every `.db` in the configured name is replaced by the current milliseconds plus
                // `.db`, so `temp.db` becomes `temp123456.db`; a name without `.db` keeps no
                // timestamp.
                String timeTag = new Date().getTime() + ".db";
                tempDbName = UserLoginInfo.getInstances().getTempDbName().replace(".db", timeTag);
                // Copies the bundled `joyin_empty.db` asset byte for byte into a private app file,
                // so the new database starts from the template's tables.
                InputStream inputStream = BaseActivity.baseAct.getAssets().open("joyin_empty.db");
                byte[] buf;
                try {
                    buf = new byte[inputStream.available()];
                    inputStream.read(buf);
                } finally {
                    inputStream.close();
                }
                FileOutputStream outputStream = BaseActivity.baseAct.openFileOutput(tempDbName, Context.MODE_PRIVATE);
                try {
                    outputStream.write(buf);
                } finally {
                    outputStream.close();
                }

                // Opens `DBHelper.PATH` plus the new name, which reaches the copied file only when
                // that path is the directory `openFileOutput` wrote to.
                tempDb = SQLiteDatabase.openDatabase(DBHelper.PATH + tempDbName, null, SQLiteDatabase.CREATE_IF_NECESSARY);

                sqlList = new LinkedList<String>();
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);

                    // Matches the key case-insensitively and doubles single quotes, so KeyName
                    // `Code` and KeyValue `AB'C` give `where LOWER(Code)='ab''c'`; entries whose
                    // row no longer exists are skipped.
                    JSONObject objJson = queryJSONObject("select * from " + jsonObject.getString("TableName") + " where LOWER(" + jsonObject.getString("KeyName") + ")='" + jsonObject.getString("KeyValue").toLowerCase().replace("'", "''") + "'", null);
                    String sql;
                    if (objJson != null) {
                        // Stores the version entry's `Version` in the row as `IsEdit` before the
                        // insert is built, so it ends up in the generated statement.
                        objJson.put("IsEdit", jsonObject.get("Version"));

                        sql = SqlBuilder.buildInsertJSON(objJson, jsonObject.getString("TableName"));

                        sqlList.add(sql);
                    }
                }

                // All lookups finish against the main database before any write, and the inserts
                // then run in one transaction on the temporary database.
                tempDb.beginTransaction();

                for (String sqlStr : sqlList) {
                    tempDb.execSQL(sqlStr);
                }

                tempDb.setTransactionSuccessful();
                tempDb.endTransaction();
            }
        } catch (Exception e) {
            // Any failure while copying, reading or inserting makes the method return null instead
            // of a file name.
            e.printStackTrace();
            return null;
        } finally {
            // Runs on both success and failure, so the temporary connection is never left open.
            if (tempDb != null) {
                tempDb.close();
            }


        }
        return tempDbName;
    }

    /**
     * 返回用于初始化临时数据库的sql语句
     * @return
     * @throws JSONException
     */
    public static List<String> createUpTempDbSql() throws JSONException {
        return createUpTempDbSql(queryJSONArray("select * from CP_Data_Version_M", null));
    }

    /**
     * 返回标准格式的json对象
     * @return
     * @throws JSONException
     */
    public static JSONArray createUpTempDbJson() throws JSONException {
        // Sorting by `TableName` puts rows of the same table next to each other in the result.
        return createUpTempDbJson(queryJSONArray("select * from CP_Data_Version_M order by TableName", null));
    }

    /**
     * Builds the same tagged rows as the file and SQL variants, but also stores `TableName` in
     * each object, because the result mixes rows from several tables.
     */
    public static JSONArray createUpTempDbJson(JSONArray sourceJsonArray) throws JSONException {
        JSONArray destJsonArray = new JSONArray();

        if (sourceJsonArray != null && sourceJsonArray.length() > 0) {
            for (int i = 0; i < sourceJsonArray.length(); i++) {
                JSONObject jsonObject = sourceJsonArray.getJSONObject(i);

                JSONObject objJson = queryJSONObject("select * from " + jsonObject.getString("TableName") + " where LOWER(" + jsonObject.getString("KeyName") + ")='" + jsonObject.getString("KeyValue").toLowerCase().replace("'", "''") + "'", null);
                if (objJson != null) {
                    objJson.put("IsEdit", jsonObject.get("Version"));
                    objJson.put("TableName", jsonObject.getString("TableName"));
                    destJsonArray.put(objJson);

                    LogUtil.i("Up JsonList " + i + " item ",objJson.toString());
                }
            }
        }
        return destJsonArray;
    }

    /**
     * Uses the same lookup and `IsEdit` tagging as `createUpTempDbFile`, but returns the insert
     * statements instead of running them; input that is null or empty gives an empty list.
     */
    public static List<String> createUpTempDbSql(JSONArray jsonArray) throws JSONException {
        List<String> sqlList = new ArrayList<>();
        String sql;
        if (jsonArray != null && jsonArray.length() > 0) {
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);

                JSONObject objJson = queryJSONObject("select * from " + jsonObject.getString("TableName") + " where LOWER(" + jsonObject.getString("KeyName") + ")='" + jsonObject.getString("KeyValue").toLowerCase().replace("'", "''") + "'", null);
                if (objJson != null) {
                    objJson.put("IsEdit", jsonObject.get("Version"));

                    sql = SqlBuilder.buildInsertJSON(objJson, jsonObject.getString("TableName"));
                    sqlList.add(sql);

                    LogUtil.i("Up SqlList " + i + " item ",sql);
                }
            }
        }
        return sqlList;
    }
}
