/*
 * Static helpers run SQL on an Android SQLiteDatabase and turn each failure into a logged message
 * plus a sentinel result instead of an exception. select is the base of the query path: exist and
 * scale call it and close the cursor they get, while callers of select own the returned cursor and
 * must close it. Null argument arrays are swapped for a shared empty array, and an empty where
 * clause in delete or update becomes "1", which matches every row.
 */
package com.syrovia.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.syrovia.common.DzArrays;
import com.syrovia.common.DzLog;
import com.syrovia.common.DzTime;

public class DzSQLite {
    /**
     * Shared logger that every helper writes its failure messages to.
     */
    public final static DzLog Log   = DzLog.getLog("DzSQLite");
	public final static DzTime.TimeFormat timeFormat = DzTime.TimeFormat.Second;
    
    /**
     * Used in place of null argument arrays, so the database always receives a non-null bind
     * array.
     */
    static final String[] EMPTY_ARGS = new String[0];
    
    public static Cursor select(SQLiteDatabase db, String sql) {
    	return select(db, sql, null);
    }
    /**
     * Returns an open cursor, or null when the query throws; the caller must close a non-null
     * result.
     */
    public static Cursor select(SQLiteDatabase db, String sql, String[] args) {
    	Cursor cursor = null;
    	try {
            cursor = db.rawQuery(sql, (args == null) ? EMPTY_ARGS: args);
        } catch (Throwable e) {
        	Log.e("", "DzSQLite.select() failed, sql: %s, args: %s. Reason: %s", sql, DzArrays.toString(args), e.toString());
        }
    	return cursor;
    }

    public static boolean exist(SQLiteDatabase db, String sql) {
		return exist(db, sql, null);
    }
    /**
     * True only when the query yields at least one row; the cursor is closed in every case, so the
     * query serves only as a test for rows.
     */
    public static boolean exist(SQLiteDatabase db, String sql, String[] args) {
		Cursor cursor = select(db, sql, args);
		try {
			return (cursor != null && !isEmpty(cursor));
		} finally {
			if (cursor != null) cursor.close();
		}
    }
    /**
     * On a cursor that has not been moved, being both before the first row and after the last
     * happens only when it has no rows; once moved, this test no longer means empty. A null cursor
     * counts as empty.
     */
    public static boolean isEmpty(Cursor cursor) {
    	return cursor == null ? true : (cursor.isBeforeFirst() && cursor.isAfterLast());
    }

    public static int scale(SQLiteDatabase db, String sql) {
		return scale(db, sql, null);
    }
    /**
     * Reads column 0 of the first row as an int, such as the value of a COUNT query; 0 is returned
     * when there is no row or the query or read fails, so a real 0 and a failure look alike.
     */
    public static int scale(SQLiteDatabase db, String sql, String[] args) {
        Cursor cursor = select(db, sql, args);
        int scale = 0;
        if (cursor != null) {
			try {
				if (cursor.moveToNext()) {
					scale = cursor.getInt(0);
				}
			} catch (Throwable e) {
				Log.e("", "DzSQLite.scale() failed, sql: %s, args: %s. Reason: %s", sql, DzArrays.toString(args), e.toString());
			} finally {
				cursor.close();
			}
        }
        return scale;
    }

    /**
     * Success means the database returned a row id greater than zero; a thrown error is logged and
     * reported as false.
     */
    public static boolean insert(SQLiteDatabase db, String table, ContentValues values) {
    	boolean done = false;
    	try {
    		done = db.insert(table, null, values) > 0;
    	} catch (Throwable e) {
    		Log.e("", "DzSQLite.insert(%s) failed, values: %s. Reason: %s", table, values.toString(), e.toString());
		}
    	return done;
    }

    public static int delete(SQLiteDatabase db, String table, String sql) {
    	return delete(db, table, sql, null);
    }    
    /**
     * Returns the number of rows removed, or -1 if the call threw; with an empty or null where
     * clause every row of the table is deleted.
     */
    public static int delete(SQLiteDatabase db, String table, String sql, String[] args) {
    	int rows = -1;
    	try {
    		rows = db.delete(table, TextUtils.isEmpty(sql) ? "1" : sql, (args == null) ? EMPTY_ARGS : args);
    	} catch (Throwable e) {
    		Log.e("", "DzSQLite.delete(%s) failed, where: %s, args: %s. Reason: %s", table, sql, DzArrays.toString(args), e.toString());
		}
    	return rows;
    }
    
    public static int update(SQLiteDatabase db, String table, ContentValues values, String sql) {
   		return update(db, table, values, sql, null);
   	}    
    /**
     * Same contract as delete: the affected row count, -1 on failure, and an empty where clause
     * updates every row.
     */
    public static int update(SQLiteDatabase db, String table, ContentValues values, String sql, String[] args) {
    	int rows = -1;
    	try {
    		rows = db.update(table, values, TextUtils.isEmpty(sql) ? "1" : sql, (args == null) ? EMPTY_ARGS : args);
    	} catch (Throwable e) {
    		Log.e("", "DzSQLite.update(%s) failed, values: %s, where: %s, args: %s. Reason: %s", table, values.toString(), sql, DzArrays.toString(args), e.toString());
		}
    	return rows;
    }

    public static boolean schema(SQLiteDatabase db, String sql) {
        return schema(db, sql, null);
    }    
    /**
     * Runs a statement that returns no rows and reports true only if execSQL did not throw.
     */
    public static boolean schema(SQLiteDatabase db, String sql, Object[] args) {
    	boolean done = false;
    	try {
            db.execSQL(sql, (args == null) ? EMPTY_ARGS : args);
            done = true;
        } catch (Throwable e) {
        	Log.e("", "DzSQLite.schema() failed, sql: %s, args: %s. Reason: %s", sql, DzArrays.toString(args), e.toString());
        }
    	return done;
    }
}
