/*
 * Runs statements and queries against a single static SQLite connection to a temporary database
 * and converts rows to JSON. `initDB` must be called first, because every other method uses `db`
 * directly without a null or open check. `exeSQLList` groups statements into one transaction. The
 * two JSON readers build each column value from the cursor's text form, and use a reformatted
 * number only when the column holds digits whose formatted fraction is non-zero or whose text uses
 * `E+` notation.
 */
package com.obbedor.app.core.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.obbedor.app.core.common.LogUtil;
import com.obbedor.app.core.common.StringUtil;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TempDBHelper  {
    public static SQLiteDatabase db;

    /**
     * Closes any earlier connection before opening the new path; the file is created if it does
     * not exist.
     */
    public static void initDB(String dbPath) {
        if(db != null)
        {
            db.close();
        }
        db = SQLiteDatabase.openDatabase(dbPath, null, SQLiteDatabase.CREATE_IF_NECESSARY);
    }

    /**
     * 执行非查询sql语句
     *
     * @param SQL
     */
    public static void exeSQL(String SQL) {
        LogUtil.d("TempDBHelper",SQL);
        // Exceptions are not caught here, so a failing statement propagates to the caller.
        db.execSQL(SQL);
    }

    public static void exeSQLList(List<String> sqlList){

        // If any statement throws, `setTransactionSuccessful` is skipped and `endTransaction`
        // rolls back all earlier statements in the list.
        db.beginTransaction();
        try {
            for(String sql : sqlList) {
                exeSQL(sql);
            }

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

    }

    /**
     * 执行非查询sql语句
     *
     * @param SQL
     */
    public static void exeSQL(String SQL, Object[] vals) {
        db.execSQL(SQL, vals);
    }

    /**
     * 执行查询sql
     *
     * @param SQL
     * @return
     */
    public static Cursor querySQL(String SQL, String[] args) {
        // Unlike `OldDBHelper`, there is no reopen or catch, so query errors reach the caller, and
        // the caller must close the cursor.
        return db.rawQuery(SQL, args);
    }

    /**
     * 执行查询sql
     *
     * @param table
     * @param SQL
     * @return
     */
    public static Cursor querySQL(String table, String[] columns, String SQL, String[] args, String groupby, String having, String orderby) {
        return db.query(table, columns, SQL, args, groupby, having, orderby);
    }

    /**
     * 执行查询sql，返回JSONArray格式结果
     *
     * @param SQL
     * @return JSONArray
     * @throws JSONException
     */
    public static JSONArray queryJSONArray(String SQL, String[] args) throws JSONException {
        // Yields an empty array when there are no rows; the cursor is closed after the last row is
        // read.
        Cursor rs = querySQL(SQL, args);
        JSONArray result = new JSONArray();
        JSONObject json = null;
        while (rs.moveToNext()) {
            json = new JSONObject();
            for (String columnName : rs.getColumnNames()) {
                int pos = rs.getColumnIndex(columnName);

                String valStr = rs.getString(pos);

                // Non-numeric text, as judged by `StringUtil.isDigit`, is stored unchanged, and
                // values reported empty by `StringUtil.isStringEmpty` are stored as an empty
                // string.
                if(StringUtil.isDigit(valStr)) {
                    double value = 0;
                    try {
                        value = rs.getDouble(pos);

                        String formattedStr = StringUtil.doubleToString4(value);

                        // A dot at index 0 or no dot at all keeps the raw text.
                        if(formattedStr.indexOf(".") > 0) {
                            String valLast = formattedStr.substring(formattedStr.indexOf(".") + 1, formattedStr.length());
                            // The digits after the dot are parsed as a long: a formatted `12.3400`
                            // gives 3400 and keeps the formatted string, while `12.0000` gives 0
                            // and falls to the exponent check.
                            if (0 != Long.parseLong(valLast)) {
                                json.put(columnName, formattedStr);
                            } else {
                                // With a zero fraction, the formatted string replaces the raw text
                                // only when the raw text uses `E+` notation, so plain `12` stays
                                // `12`.
                                int exponentPos = valStr.toUpperCase().indexOf("E+");
                                if (exponentPos > -1) {
                                    json.put(columnName, formattedStr);
                                } else {
                                    json.put(columnName, StringUtil.isStringEmpty(valStr)?"":valStr);
                                }
                            }
                        } else {
                            json.put(columnName, StringUtil.isStringEmpty(valStr)?"":valStr);
                        }
                    } catch(Exception ex) {
                        // Any error while reading or parsing the number, for example a fraction
                        // too long for a long, falls back to the raw text.
                        json.put(columnName, StringUtil.isStringEmpty(valStr)?"":valStr);
                    }

                } else {
                    json.put(columnName, StringUtil.isStringEmpty(valStr)?"":valStr);
                }
            }
            result.put(json);
        }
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
        Cursor rs = querySQL(SQL, args);
        JSONObject result = null;
        // Only the first row is read; null is returned when there is none, and the cursor is
        // closed on both paths.
        if (rs.moveToNext()) {
            result = new JSONObject();
            for (String columnName : rs.getColumnNames()) {
                int pos = rs.getColumnIndex(columnName);

                String valStr = rs.getString(pos);

                if(StringUtil.isDigit(valStr)) {
                    double value = 0;
                    try {
                        value = rs.getDouble(pos);

                        // Same column rules as `queryJSONArray`, but formats with
                        // `StringUtil.doubleToString` instead of `doubleToString4`.
                        String formattedStr = StringUtil.doubleToString(value);

                        if(formattedStr.indexOf(".") > 0) {
                            String valLast = formattedStr.substring(formattedStr.indexOf(".") + 1, formattedStr.length());
                            if (0 != Long.parseLong(valLast)) {
                                result.put(columnName, formattedStr);
                            } else {
                                int exponentPos = valStr.toUpperCase().indexOf("E+");
                                if (exponentPos > -1) {
                                    result.put(columnName, formattedStr);
                                } else {
                                    result.put(columnName, StringUtil.isStringEmpty(valStr)?"":valStr);
                                }
                            }
                        } else {
                            result.put(columnName, StringUtil.isStringEmpty(valStr)?"":valStr);
                        }
                    } catch(Exception ex) {
                        result.put(columnName, StringUtil.isStringEmpty(valStr)?"":valStr);
                    }

                } else {
                    result.put(columnName, StringUtil.isStringEmpty(valStr)?"":valStr);
                }
            }
            rs.close();
        } else {
            rs.close();
            return null;
        }
        return result;
    }

}
