/*
 * Keeps one shared static SQLiteDatabase for the logged-in user's data file and records which rows
 * were edited offline so they can be uploaded. Each insert or update sent through exeSQL also
 * creates or bumps a row in CP_Data_Version_M, in the same transaction. That row is keyed by
 * lowercase table, key name and key value. The upload builders read those version rows back, fetch
 * each current record and emit it as insert SQL, JSON or a temporary database file, with IsEdit
 * set to the version. Most access methods reopen db whenever it is null or closed.
 */
package com.obbedor.app.core.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.bean.UserLoginInfo;
import com.obbedor.app.core.common.APPConstants;
import com.obbedor.app.core.common.AndroidUtil;
import com.obbedor.app.core.common.LogUtil;
import com.obbedor.app.core.common.StringUtil;
import com.obbedor.wise.seller.activity.setting.UpdateDBActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DBHelper extends SQLiteOpenHelper{
	
	private static final String TAG = "DBHelper";
	
	public static final String EMPTY_DATABASE_NAME = "joyin_empty.db";
	
	/**
	 * Prefix for every database path; openFileOutput writes into this same files folder, so PATH
	 * plus a bare file name reaches what it wrote.
	 */
	public final static String PATH = "data/data/"+AndroidUtil.getPakeageName()+"/files/";
	
	/**
	 * Set true after each versioned write or a positive pending count, and set false only when the
	 * count methods find no SOB id or a null db.
	 */
	public static boolean hasOffLineData = false;
	
	/** 存放不需要运算字段 Map */
	private static Map<String,String> noOperField = new  HashMap<String,String>();

	/** 最近一次更新时间  */
	public static Date preUpDate = null;
	
	static{
		/** 初始化不需要运算字段，数据库字段名一定要小写！ */
		noOperField.put("barcode", "barcode");
		noOperField.put("productcode", "productcode");
	}
	
	/**
	 * Shared handle for every static method; initDB and clearDB close it, and the exeSQL and query
	 * paths reopen it from getDbFilePath.
	 */
	public static SQLiteDatabase db;

	public DBHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
	}
	
	
	/**
	 * Fixed name and version 1 with empty onCreate and onUpgrade, so no schema work happens
	 * through this helper; the static db is opened directly by path instead.
	 */
	public DBHelper() {
		super(BaseActivity.baseContext, "db", null, 1);
	}
	
	/** 初始化数据库 */
	public static void initDB(){

		// Close the previous handle so switching users does not keep the old file open.
		if(db != null)
			db.close();
		
		int dataVerInt = StringUtil.StringToInt(APPConstants.DATA_BASE_VER);
		
		// The previous file name comes from the data version minus one, e.g. version 121 looks for
		// the file name built for 120.
		String oldDbPath = DBHelper.PATH+UserLoginInfo.getInstances().getAllDbName(dataVerInt-1);
		File f = new File(oldDbPath);
		
		
		File newDbFile = new File(getDbFilePath());
		
		// Migration runs only when the current-version file is absent and the previous one exists:
		// the old file is altered if needed, closed, then renamed to the new path so its data
		// carries over.
		if(!AndroidUtil.getNowVersionDBIsExist() && f.exists()){
			SQLiteDatabase oldDb = SQLiteDatabase.openDatabase(oldDbPath, null, SQLiteDatabase.OPEN_READWRITE);
			//db版本为 121 时，需要单独修改一次
			if(121 == dataVerInt){
				oldDb.beginTransaction();
				oldDb.execSQL("CREATE TABLE CP_Busi_Attachment("+
						"Id uniqueidentifier,"+
						"ContactId uniqueidentifier,"+
						"SOBId uniqueidentifier,"+
						"BranchId uniqueidentifier,"+
						"BusiId uniqueidentifier,"+
						"BusiType int,"+
						"FileType text,"+
						"FileName text,"+
						"FilePath text,"+
						"IsDel int,"+
						"CreateDate DateTime,"+
						"UpdateDate DateTime,"+
						"UploadDate DateTime,"+
						"CreateUserId uniqueidentifier,"+
						"Ext1 int,"+
						"Ext2 text,"+
						"Ext3 text,"+
						"IsEdit int"+
						")");	
				oldDb.setTransactionSuccessful(); 
				oldDb.endTransaction(); 
			}
			
			oldDb.close();
			f.renameTo(newDbFile);
			
		}
		// OPEN_READWRITE without a create flag requires the file to already exist at
		// getDbFilePath.
		db = SQLiteDatabase.openDatabase(getDbFilePath(), null,SQLiteDatabase.OPEN_READWRITE);
	}
	
	public static void clearDB(){
		if(db != null){
			db.close();
			db = null;
		}
	}
	
	/** 获取用户的数据库路径 */
	public static String getDbFilePath(){
		return PATH + UserLoginInfo.getInstances().getAllDbName();
	}
	
	/** 获取用户的临时数据库路径 */
	public static String getTempDbFilePath(){
		return PATH + UserLoginInfo.getInstances().getTempDbName();
	}
	
	/**
	 * Arguments are the SQL text and an optional Boolean saying whether to open a transaction
	 * here; exeSQLList passes false because it already holds one. For insert and update, a parse
	 * failure throws before anything is executed.
	 */
	public synchronized static void exeSQL(Object... sqls) throws Exception{
		String sql = (String) sqls[0];
		boolean useTransaction = true;
		if(sqls.length > 1)
			useTransaction = (Boolean) sqls[1];
		
		LogUtil.d(TAG, sql);
		if(db == null || !db.isOpen())
		   db = SQLiteDatabase.openDatabase(getDbFilePath(), null,SQLiteDatabase.OPEN_READWRITE);
		// The test uses the trimmed, lowercased start, so leading whitespace still counts; every
		// other statement runs without versioning.
		if((sql.trim().toLowerCase().startsWith("update") || sql.trim().toLowerCase().startsWith("insert"))){
			JSONObject updateObj = getTableInfoBySql(sql);
			if(updateObj == null){
				throw new Exception("更新数据库出现错误");
			}
			String tn = updateObj.getString("TableName");
			String pk = updateObj.getString("PriKey");
			String pv = updateObj.getString("PriValue");
			// Keys are compared in lowercase on both sides, matching the lowercase values written
			// on insert below.
			String versionSql = "select * from CP_Data_Version_M where LOWER(keyname)=? and LOWER(keyvalue)=? and LOWER(TableName)=?";
			JSONObject obj = DBHelper.queryJSONObject(versionSql,new String[]{pk.toLowerCase(), pv.toLowerCase(), tn.toLowerCase()});
			JSONArray array = DBHelper.queryJSONArray("select * from CP_Data_Version_M", null);
			Log.i("CP_Data_Version_M",array.toString());
			// An existing row is rewritten by Id with Version+1, e.g. a second edit of one record
			// moves it from 1 to 2; a first edit inserts a new row at 1 with a random UUID.
			if(obj != null && obj.has("Version")){
				int version = obj.getInt("Version");
				obj.put("Version", version+1);
				versionSql = SqlBuilder.buildUpdateJSON(obj,"CP_Data_Version_M","Id");
			}else{
				//插入统计表
				JSONObject tableObj = new JSONObject();
				tableObj.put("Id",UUID.randomUUID());
				tableObj.put("TableName",tn.toLowerCase()); /** 添加进去时 TN应小写 */
				tableObj.put("KeyName",pk.toLowerCase()); /** 添加进去时 pk应小写 */
				tableObj.put("KeyValue",pv.toLowerCase()); /** 添加进去时 pv应小写 */
				tableObj.put("Version",1);
				versionSql = SqlBuilder.buildInsertJSONForDBFile(tableObj,"CP_Data_Version_M");
			}
			
			// The version row and the statement commit together or not at all; on failure the
			// exception propagates and the flags below stay unchanged.
			if(useTransaction)
				db.beginTransaction();
			
			try{
				db.execSQL(versionSql);			
				db.execSQL(sql);
				
				if(useTransaction)
					db.setTransactionSuccessful();
			}finally{
				if(useTransaction)
					db.endTransaction();
			}
			
			preUpDate = new Date();
			hasOffLineData = true;
		}else{
			db.execSQL(sql);
		}
	}
	
	/**
	 * Runs statements joined by a literal four-character separator in one transaction, without
	 * versioning, skipping blank pieces. Returns "1" on success, or "0" after rolling back when
	 * any statement throws.
	 */
	public  synchronized static String exeSQL4Syn(String sql) {

		LogUtil.d(TAG, sql);
		
		if (db == null || !db.isOpen())
			db = SQLiteDatabase.openDatabase(getDbFilePath(), null,
					SQLiteDatabase.OPEN_READWRITE);

		db.beginTransaction();

		try {
			String[] list = sql.split("\\@\\#\\$\\!");
			for (String s : list) {
				if (StringUtil.isStringNotEmpty(s.trim()))
					db.execSQL(s);
			}
			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
			return "0";
		} finally {
			db.endTransaction();
		}

		return "1";
	}
	
	/** 从sql中获取 表名、主键名字、主键值 */
	private static JSONObject getTableInfoBySql(String sql){
		if(sql.toLowerCase().indexOf("insert") > -1){
			// Expects exactly INSERT INTO name (fields) VALUES ( values ) and drops the last two
			// characters as " )", e.g. INSERT INTO T (Id,Name) VALUES ( 'a','b' ) gives table T,
			// fields Id and Name, values 'a' and 'b'.
			int intoIndex = sql.toUpperCase().indexOf("INSERT INTO ");
			int bkIndex = sql.toUpperCase().indexOf(" (");
			int bkvIndex = sql.toUpperCase().indexOf(") VALUES ( ");
			
			String tableName = sql.substring(intoIndex +12,bkIndex).trim();
			String fields = sql.substring(bkIndex+2, bkvIndex).trim();
			// Field names are not trimmed, so a space after a comma keeps that field from matching
			// the key name.
			String[] fi = fields.split(",");
			
			String values = sql.substring(bkvIndex+11, sql.length()-2).trim();
			String[] vs = splitValues(values);
			
			String pkName;
			try {
				// The key column comes from UpdateDBActivity's table info; if it is not among the
				// inserted fields, the method ends with null.
				pkName = UpdateDBActivity.getTableInfo(tableName)[1];
				int pki = -1;
				for(int i = 0 ; i <fi.length;i++){
					if(fi[i].toLowerCase().equals(pkName.toLowerCase())){
						pki = i;
						break;
					}
				}
				if(pki >= 0){
					JSONObject obj = new JSONObject();
					obj.put("TableName", tableName);
					obj.put("PriKey", pkName);
					obj.put("PriValue", vs[pki].replaceAll("'", ""));
					return obj;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}else if(sql.toLowerCase().indexOf("update") > -1){
			int upIndex = sql.toUpperCase().indexOf("UPDATE");
			int setIndex = sql.toUpperCase().indexOf(" SET ");
			// Key and value come from the first condition after WHERE, with the value running to
			// the end minus its closing quote, e.g. WHERE Id='abc' gives Id and abc; no WHERE
			// gives null.
			int whereIndex = sql.toUpperCase().indexOf("WHERE");
			String tn = sql.substring(upIndex+6, setIndex).trim();
			JSONObject obj = new JSONObject();
			try {
				obj.put("TableName", tn);
				
				if(whereIndex > 0){
					String where =  sql.substring(whereIndex+5);
					int i = where.indexOf("=\'");
					String pk = where.substring(0, i).trim();
					String pv = where.substring(i+2, where.length()-1).trim();
					obj.put("PriKey", pk);
					obj.put("PriValue", pv);
					
					return obj;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			return null;
		}
		
		return null;
	}
	
	/** 按逗号拆分值，忽略引号内的逗号 */
	private static String[] splitValues(String values){
		List<String> parts = new ArrayList<String>();
		boolean inQuote = false;
		int start = 0;
		for(int i = 0; i < values.length(); i++){
			char c = values.charAt(i);
			if(c == '\''){
				inQuote = !inQuote;
			}else if(c == ',' && !inQuote){
				parts.add(values.substring(start, i));
				start = i + 1;
			}
		}
		parts.add(values.substring(start));
		return parts.toArray(new String[parts.size()]);
	}
	
	/**
	 * One outer transaction wraps the list and each statement runs through exeSQL without its own,
	 * so all statements and version rows commit together; any failure rolls back everything and is
	 * rethrown.
	 */
	public  static void exeSQLList(final List<String> sqlLsit) throws Exception{
		try{
			if(db == null || !db.isOpen())
				 db = SQLiteDatabase.openDatabase(getDbFilePath(), null,SQLiteDatabase.OPEN_READWRITE);
			db.beginTransaction();
			for(String sql : sqlLsit){
				DBHelper.exeSQL(sql,false);
			}
			db.setTransactionSuccessful(); 
		}catch(Exception ex){
			ex.printStackTrace();
			throw ex;
		}
		 finally{
			db.endTransaction();
		}
	}

	
	/**
	 * Returns null instead of throwing when opening or querying fails; the caller must close the
	 * cursor.
	 */
	public static Cursor querySQL(final String sql,final String[] selectionArgs){

		try{
			if(db == null || !db.isOpen())
				 db = SQLiteDatabase.openDatabase(getDbFilePath(), null,SQLiteDatabase.OPEN_READWRITE);
			return db.rawQuery(sql, selectionArgs);
		}catch(Exception ex){
			ex.printStackTrace();
			return null;
		}
	}
	
	public static Cursor querySQL(final String table, final String[] columns, final String selection,final String[] selectionArgs,
			final String groupBy, final String having,final String orderBy){
		
		try{
			if(db == null || !db.isOpen())
				 db = SQLiteDatabase.openDatabase(getDbFilePath(), null,SQLiteDatabase.OPEN_READWRITE);
			return db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy);
		}catch(Exception ex){
			ex.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Always returns an array, empty when the query fails or finds no rows, and closes the cursor
	 * in every case.
	 */
	public static JSONArray queryJSONArray(String sql, String[] selectionArgs) {
		
		LogUtil.show(TAG, sql);
		
		JSONArray ja = new JSONArray();
		
		Cursor cs = querySQL(sql,selectionArgs);
		
		try{
			if(cs!=null)
				while (cs.moveToNext()) {
					JSONObject ob = queryJSONObject(cs);
                    ja.put(ob);
				}
		}catch(Exception ex){
			ex.printStackTrace();
		}finally{
			if(cs!=null)
				cs.close();
		}
		
		return ja;
	}
	
	/**
	 * Converts only the first row; returns null when there is no row or the query fails.
	 */
	public static JSONObject queryJSONObject(String sql, String[] selectionArgs) {
		
		LogUtil.show(TAG, sql);
		
		Cursor cs = querySQL(sql,selectionArgs);
		JSONObject ob = null;
		
		try{
			if(cs!=null)
				if (cs.moveToNext()) {
					ob = queryJSONObject(cs);
				}
		}catch(Exception ex){
			ex.printStackTrace();
		}finally{
			if(cs!=null)
				cs.close();
		}
		
		return ob;
	}
	
	/**
	 * Converts the cursor's current row into string values without moving the cursor; values that
	 * StringUtil treats as empty become an empty string.
	 */
	public static JSONObject queryJSONObject(Cursor cursor) throws JSONException{
		JSONObject ob = new JSONObject();
		for (String columnName : cursor.getColumnNames()) {
			int columnIndex = cursor.getColumnIndex(columnName);  
            String sv = cursor.getString(columnIndex);
            // Text that isDigit accepts, outside barcode and productcode, is reread as a double
            // and reformatted. The formatted form is kept when its fraction is non-zero or the
            // stored text uses exponent notation, and otherwise the stored text is kept. E.g. if 3
            // formats to 3.00, the fraction parses to 0 and 3 is kept.
            if(StringUtil.isDigit(sv) && !noOperField.containsKey(columnName.toLowerCase())){  /** 如果不是不需要运算字段 */
            	double dv = cursor.getDouble(columnIndex);
            	String fv = StringUtil.doubleToString2Or3Or4(dv); /** 取小数点后续位数 */
            	
            	if(fv.indexOf(".") > 0){ /** 判断是否为小数 */
            		long point = Long.parseLong(fv.substring(fv.indexOf(".")+1, fv.length())); /** 取小数点后的值 */
            		
            		if(point != 0){
            			ob.put(columnName, fv);
            		}else if(sv.toUpperCase().indexOf("E+") > -1){
            			ob.put(columnName, fv);
            		}else if(sv.toUpperCase().indexOf("E-") > -1){
            			if(0 == Long.parseLong(fv.substring(fv.indexOf(".")+1, fv.length()))){ /** 取小数点后的值,之后再判断是否为0 */
            				fv = fv.replace("-", "");
            			}
            			
            			ob.put(columnName, fv);
            		}else{
            			sv = StringUtil.isStringEmpty(sv) ? "" : sv;
            			ob.put(columnName, sv);
            		} 
            	}else{
            		sv = StringUtil.isStringEmpty(sv) ? "" : sv;
                	ob.put(columnName, sv);
            	}
            }else{
            	sv = StringUtil.isStringEmpty(sv) ? "" : sv;
            	ob.put(columnName, sv);
            }
        }
		return ob;
	}

	@Override
	public void onCreate(SQLiteDatabase database) {
	}
	
	

	@Override
	public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
		
	}
	
	/**
	 * Counts only when an SOB id is set and db is not null, deleting rows with an empty TableName
	 * first. A positive count sets hasOffLineData, zero leaves it unchanged, and 0 is also
	 * returned on a JSON failure.
	 */
	public static int getOffLineDataCount(){ 
		try {
			if(StringUtil.isStringNotEmpty( UserLoginInfo.getInstances().getSobId()) && db != null){
				//删除在版本表中Tablename为空的数据
				String sqlT = "select * from CP_Data_Version_M where TableName = '' ";
				JSONArray jsonArray = queryJSONArray(sqlT, null);
				int k = jsonArray.length();
				for(int i = 0; i < k; i ++){
					JSONObject object = jsonArray.getJSONObject(i);
					sqlT = "delete from CP_Data_Version_M where Id = ?";
					db.execSQL(sqlT, new Object[]{object.getString("Id")});
				}
								
				String sql = "select count(*) count from CP_Data_Version_M where TableName <> ''";
				JSONObject obj = DBHelper.queryJSONObject(sql, null);
				if(obj !=null && obj.has("count")){
					int count = obj.getInt("count"); 
					if(count>0){
						hasOffLineData = true;
					}
					return count;
				}
			}else {
				hasOffLineData = false;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} 
		return 0;
		
	}
	/** 返回离线数据数量不包含用户操作日志 */
	public static int getOffLineDataCountExLogs(){
		try{
			if(StringUtil.isStringNotEmpty( UserLoginInfo.getInstances().getSobId()) && db != null){
				String sqlT = "select * from CP_Data_Version_M where TableName = '' ";
				JSONArray jsonArray = queryJSONArray(sqlT, null);
				int k = jsonArray.length();
				for(int i = 0; i < k; i ++){
					JSONObject object = jsonArray.getJSONObject(i);
					sqlT = "delete from CP_Data_Version_M where Id = ?";
					db.execSQL(sqlT, new Object[]{object.getString("Id")});
				}
				String sql = "select count(*) count from CP_Data_Version_M where TableName <> '' and lower(TableName) <> lower('CP_UserOperateLog')";
				JSONObject obj = DBHelper.queryJSONObject(sql, null);
				if(obj !=null && obj.has("count")){
					int count = obj.getInt("count");
					if(count>0){
						hasOffLineData = true;
					}
					return count;
				}
			}else{
				hasOffLineData = false;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return 0;
	}
	
	/** 创建上传临时数据库文件 */
	public  static String createUpTempDbFile(){
		return createUpTempDbFile(DBHelper.queryJSONArray("select * from CP_Data_Version_M", null));
	}
	
	/** 使用外部条件创建上传临时数据库文件 */
	public  static String createUpTempDbFile(JSONArray jar){
		String tempDbFile = null;
		if(jar != null && jar.length() > 0){
			SQLiteDatabase temdb = null;
			try{
				long timestamp = (new Date()).getTime();
				tempDbFile = UserLoginInfo.getInstances().getTempDbName();
				tempDbFile = tempDbFile.replace(".db", timestamp+".db");
				
				/** 从asset中拷贝空的数据库 */
				InputStream istream = BaseActivity.baseAct.getAssets().open(DBHelper.EMPTY_DATABASE_NAME);  
				try{
					int lenght = istream.available();
					byte bytes[] = new byte[lenght];
					istream.read(bytes);               
					FileOutputStream ostream = BaseActivity.baseAct.openFileOutput(tempDbFile, Context.MODE_PRIVATE);
					try{
						ostream.write(bytes); 
					}finally{
						ostream.close();
					}
				}finally{
					istream.close();
				}
				
				String nTempFile = PATH + tempDbFile;
				temdb = SQLiteDatabase.openDatabase(nTempFile, null,SQLiteDatabase.OPEN_READWRITE); 
				
				List<String> sqls = new LinkedList<String>();
				JSONObject vobj;
				for(int i = 0; i < jar.length(); i++){
					vobj = jar.getJSONObject(i);
					String tn = vobj.getString("TableName");
					String pk = vobj.getString("KeyName");
					String pv = vobj.getString("KeyValue");
					
					// Each record is fetched by its lowercase key value; records no longer found
					// give null and are skipped.
					String sql = "select * from "+ tn +" where LOWER("+ pk + ")=?";
					
					JSONObject bobj = DBHelper.queryJSONObject(sql,new String[]{pv.toLowerCase()});
					if(bobj != null){
						/** IsEdit 写入版本号 */
						bobj.put("IsEdit", vobj.get("Version"));
						
						// IsEdit is overwritten with the version count before the row becomes an
						// insert for the temp file.
						sql = SqlBuilder.buildInsertJSONForDBFile(bobj, vobj.getString("TableName"));
						sqls.add(sql);
					}
				}
				// All inserts go in one transaction; the temp handle is closed in finally either
				// way.
				temdb.beginTransaction();
				for(String s : sqls)
					temdb.execSQL(s);
				
				temdb.setTransactionSuccessful(); 
				temdb.endTransaction();
			}catch(Exception ex){
				ex.printStackTrace();
				return null;
			}
			finally{
				if(temdb != null)
					temdb.close();
			}
		}
		return tempDbFile;
	}
	
	/** 使用编辑数据表，创建上传信息 */
	public static List<String> createUpTempDbSql() throws JSONException{
		return createUpTempDbSql(DBHelper.queryJSONArray("select * from CP_Data_Version_M", null));
	}
	
	public static JSONArray createUpTempDbJson() throws JSONException{
		return createUpTempDbJson(DBHelper.queryJSONArray("select * from CP_Data_Version_M order by TableName", null));
	}

	/**
	 * Returns one insert per version row whose record still exists, with IsEdit set to the
	 * version; null or empty input gives an empty list.
	 */
	public static List<String> createUpTempDbSql(JSONArray jar) throws JSONException{
		List<String> sqls = new ArrayList<String>();
		if(jar != null && jar.length() > 0){
			JSONObject vobj;
			for(int i = 0; i < jar.length(); i++){
				vobj = jar.getJSONObject(i);
				String tn = vobj.getString("TableName");
				String pk = vobj.getString("KeyName");
				String pv = vobj.getString("KeyValue");
				
				String sql = "select * from "+ tn +" where LOWER("+ pk + ")=?";
				
				JSONObject bobj = DBHelper.queryJSONObject(sql,new String[]{pv.toLowerCase()});
				if(bobj != null){
					/** IsEdit 写入版本号 */
					bobj.put("IsEdit", vobj.get("Version"));
					
					sql = SqlBuilder.buildInsertJSON(bobj, vobj.getString("TableName"));
					sqls.add(sql);
					LogUtil.i("Up SqlList "+ i +" item ",sql);
				}
			}
		}
		return sqls;
	}
	
	/**
	 * Each found record becomes JSON with IsEdit set to its version and a TableName field naming
	 * its table; missing records are skipped.
	 */
	public static JSONArray createUpTempDbJson(JSONArray jar) throws JSONException{
		JSONArray backJar = new JSONArray();
		if(jar != null && jar.length() > 0){
			JSONObject vobj;
			for(int i = 0; i < jar.length(); i++){
				vobj = jar.getJSONObject(i);
				String tn = vobj.getString("TableName");
				String pk = vobj.getString("KeyName");
				String pv = vobj.getString("KeyValue");
				
				String sql = "select * from "+ tn +" where LOWER("+ pk + ")=?";
				
				JSONObject bobj = DBHelper.queryJSONObject(sql,new String[]{pv.toLowerCase()});
				if(bobj != null){
					/** IsEdit 写入版本号 */
					bobj.put("IsEdit", vobj.get("Version"));
					bobj.put("TableName",vobj.getString("TableName"));
					backJar.put(bobj);
					LogUtil.i("Up JsonList "+ i +" item ",bobj.toString());
				}
			}
		}
		return backJar;
	}
	
	/**
	 * Instance variant without arguments that returns the rows as JSON text, "[]" when none are
	 * found.
	 */
	public synchronized String queryJSONArray(String sql) {

		LogUtil.show(TAG, sql);

		JSONArray ja = new JSONArray();

		Cursor cs = querySQL(sql,null);

		try {
			if (cs != null)
				while (cs.moveToNext()) {
					JSONObject ob = queryJSONObject(cs);
					ja.put(ob);
				}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if (cs != null)
				cs.close();
		}

		return ja.toString();
	}
}
