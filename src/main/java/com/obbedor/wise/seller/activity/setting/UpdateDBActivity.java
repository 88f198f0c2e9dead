/*
 * Synchronizes the local SQLite database with the server and hosts a small screen whose button
 * starts that sync in UpDateDataIntentService. UploadTask reads the last download time from
 * cp_sys_config_m and posts local offline changes to the server's upload endpoint. Those changes
 * go as a zipped temporary database when they exceed a row threshold, and as a JSON array
 * otherwise. The reply is applied in one of two ways: downloadDb fetches and unpacks a zip and
 * hands it to applyDownloadedDb, or sysDataJSON merges inline per-table JSON. Progress and errors
 * are reported through the shared synProgress and synError fields and through messages sent to
 * baseAct.
 */
package com.obbedor.wise.seller.activity.setting;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.bean.BusinessData;
import com.obbedor.app.core.bean.LocalUserInfo;
import com.obbedor.app.core.bean.UserLoginInfo;
import com.obbedor.app.core.common.APPConstants;
import com.obbedor.app.core.common.AndroidUtil;
import com.obbedor.app.core.common.BusiUtil;
import com.obbedor.app.core.common.CommonUtil;
import com.obbedor.app.core.common.FileUtil;
import com.obbedor.app.core.common.LogUtil;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.common.StringUtil;
import com.obbedor.app.core.common.ZipManager;
import com.obbedor.app.core.db.DBHelper;
import com.obbedor.app.core.db.SqlBuilder;
import com.obbedor.app.core.db.TempDBHelper;
import com.obbedor.app.core.service.UpDateDataIntentService;
import com.obbedor.app.core.task.CheckNetTask;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.JoyinWiseApplication;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.activity.login.LoginActivity;
import com.obbedor.wise.seller.activity.main.MainWithFragmentsActivity;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdateDBActivity extends BaseActivity {
	
	/**
	 * Set by UploadTask to the trimmed DownLoadTime config value, or to the default "1999-01-01
	 * 00:00:00" when that value is missing or blank. applyDownloadedDb reads it later to choose
	 * between merging and replacing the whole database, so UploadTask must set it first.
	 */
	public static String downloadTime;

    /**
     * Only the value "1" has an effect here: UploadTask then checks for pending bills dated before
     * the balance date and warns the user before uploading.
     */
    public static String BalanceState = ""; //1-正在结存排队
    public static boolean ClientIsShouldExist = false;
	
	/**
	 * Lazily built cache of [table name, primary key column, description] entries, filled by
	 * getTableInfoList.
	 */
	static List<String[]> tableInfoList;
	
	/**
	 * Lower-cased table name mapped to its entry from tableInfoList; built once on the first
	 * getTableInfo call.
	 */
	static Map<String,String[]> tableInfoMap;
	
	/**
	 * 同步表列表
	 * [表名,主键字段,描述]
	 */
	public static List<String[]> getTableInfoList(){
		// The list is rebuilt whenever it is null or empty. Both sync paths walk it in this order,
		// so a table missing from this list is never applied locally.
		if(!CommonUtil.isCollectionNotEmpty(tableInfoList)){
			tableInfoList = new ArrayList<String[]>();
			String [] tableInfo = new String[]{"CP_SOB","SOBId","账套信息"};
			tableInfoList.add(tableInfo);
			tableInfo = new String[]{"CP_Sys_User","UserId","员工信息"};
			tableInfoList.add(tableInfo);
			tableInfo = new String[]{"CP_Account","AccountId","收付款账号"};
			tableInfoList.add(tableInfo);
			tableInfo = new String[]{"CP_Account_Tran","Id","账户转账"};
			tableInfoList.add(tableInfo);
			tableInfo = new String[]{"cp_product_class","ClassId","商品分类"};
			tableInfoList.add(tableInfo);
			tableInfo = new String[]{"CP_Product_Info","ProductId","商品信息"};
			tableInfoList.add(tableInfo);
			tableInfo = new String[]{"CP_UnitSetting","UnitId","商品单位"};
			tableInfoList.add(tableInfo);
			tableInfo = new String[]{"CP_Product_Unit","Id","单位管理"};
			tableInfoList.add(tableInfo);
			tableInfo = new String[]{"CP_Branch","BranchId","门店管理"};
			tableInfoList.add(tableInfo);
			tableInfo = new String[]{"CP_Product_PropertyText","PropertyId","商品属性值"};
			tableInfoList.add(tableInfo);
			tableInfo = new String[]{"CP_Product_CustomColumn","Id","商品属性"};
			tableInfoList.add(tableInfo);
			tableInfo = new String[]{"CP_Client_Info","ClientId","客户"};
			tableInfoList.add(tableInfo);
			tableInfo = new String[]{"CP_Client_Class","ClassId","客户分类"};
			tableInfoList.add(tableInfo);
			tableInfo = new String[]{"CP_Supplier_Info","SupplierId","供应商"};
			tableInfoList.add(tableInfo);
			tableInfo = new String[]{"CP_Supplier_Class","ClassId","供应商分类"};
			tableInfoList.add(tableInfo);
			tableInfo = new String[]{"CP_BillNo_Setting","SetId","单号设置"};
			tableInfoList.add(tableInfo);
			tableInfo = new String[]{"cp_assembly","AssemblyId","组装拆卸"};
			tableInfoList.add(tableInfo);
			tableInfo = new String[]{"cp_assembly_bom","BomId","组装拆卸"};
			tableInfoList.add(tableInfo);
			tableInfo = new String[]{"cp_assembly_newpro","NewProId","组装拆卸"};
			tableInfoList.add(tableInfo);
			tableInfo = new String[]{"CP_Sale","SaleId","销售"};
			tableInfoList.add(tableInfo);
			tableInfo = new String[]{"CP_Sale_Detail","Id","销售详细"};
			tableInfoList.add(tableInfo);
			tableInfo = new String[]{"CP_Buy","BuyId","进货"};
			tableInfoList.add(tableInfo);
			tableInfo = new String[]{"CP_Buy_Detail","Id","进货详细"};
			tableInfoList.add(tableInfo);
			tableInfo = new String[]{"CP_Warehouse_IO","IOId","出入库表"};
			tableInfoList.add(tableInfo);
			tableInfo = new String[]{"CP_Warehouse_IO_Detail","Id","出入库详细"};
			tableInfoList.add(tableInfo);
			tableInfo = new String[]{"CP_Inv_TakBill","TakBillId","盘点单"};
			tableInfoList.add(tableInfo);
			tableInfo = new String[]{"CP_Inv_Taking","TakId","盘点单明细"};
			tableInfoList.add(tableInfo);
			tableInfo = new String[]{"cp_Inv_Taking_Serial","Id","盘点序列号表"};
			tableInfoList.add(tableInfo);
			tableInfo = new String[]{"CP_Sale_Return","ReturnId","销售退货"};
			tableInfoList.add(tableInfo);
			tableInfo = new String[]{"CP_Sale_Return_Detail","Id","销售退货详细"};
			tableInfoList.add(tableInfo);
			tableInfo = new String[]{"CP_Buy_Return","ReturnId","进货退货"};
			tableInfoList.add(tableInfo);
			tableInfo = new String[]{"CP_Buy_Return_Detail","Id","进货退货详细"};
			tableInfoList.add(tableInfo);
			tableInfo = new String[]{"CP_InComeAndPay","Id","收入支出"};
			tableInfoList.add(tableInfo);
			tableInfo = new String[]{"CP_InComeAndPay_Project","ProjectId","收入支出项目"};
			tableInfoList.add(tableInfo);
			tableInfo = new String[]{"CP_Client_Receive","ReceiveId","应收款"};
			tableInfoList.add(tableInfo);
			tableInfo = new String[]{"CP_Client_Receive_Detail","DetailId","应收款明细"};
			tableInfoList.add(tableInfo);
			tableInfo = new String[]{"CP_Supplier_Payment","PaymentId","应付款"};
			tableInfoList.add(tableInfo);
			tableInfo = new String[]{"CP_Supplier_Payment_Detail","DetailId","应付款明细"};
			tableInfoList.add(tableInfo);
			tableInfo = new String[]{"CP_Capital_Detail","CapitalId","资金流水表"};
			tableInfoList.add(tableInfo);
			tableInfo = new String[]{"cp_sys_config_m","Key","本地系统参数"};
			tableInfoList.add(tableInfo);
			tableInfo = new String[]{"cp_sys_config","ConfigCode","服务端系统参数"};
			tableInfoList.add(tableInfo);
			tableInfo = new String[]{"cp_warehouse","WarehouseId","仓库表"};
			tableInfoList.add(tableInfo);
			tableInfo = new String[]{"cp_productInitStock","Id","商品库存表"};
			tableInfoList.add(tableInfo);
			tableInfo = new String[]{"CP_Product_InvWarning","Id","库存预警表"};
			tableInfoList.add(tableInfo);
			tableInfo = new String[]{"cp_transfer","TranId","调拨表"};
			tableInfoList.add(tableInfo);
			tableInfo = new String[]{"cp_transfer_detail","Id","调拨明细表"};
			tableInfoList.add(tableInfo);
			tableInfo = new String[]{"cp_lend","LendId","借入借出表"};
			tableInfoList.add(tableInfo);
			tableInfo = new String[]{"cp_Lend_detail","Id","借入借出明细表"};
			tableInfoList.add(tableInfo);
			tableInfo = new String[]{"cp_Lend_return","ReturnId","借入借出归还表"};
			tableInfoList.add(tableInfo);
			tableInfo = new String[]{"cp_Lend_return_detail","Id","借入借出归还明细表"};
			tableInfoList.add(tableInfo);
			tableInfo = new String[]{"CP_SerialNo_IO_Detail","Id","序列号明细表"};
			tableInfoList.add(tableInfo);
			tableInfo = new String[]{"CP_Product_SerialNo","SerialId","序列号表"};
			tableInfoList.add(tableInfo);
			tableInfo = new String[]{"cp_sys_viewhis","Id","未读记录表"};
			tableInfoList.add(tableInfo);
			tableInfo = new String[]{"cp_print_template","Id","打印模板表"};
			tableInfoList.add(tableInfo);
			tableInfo = new String[]{"CP_User_Warehouse","Id","用户仓库权限表"};
			tableInfoList.add(tableInfo);
			tableInfo = new String[]{"CP_Product_PT","PTId","商品套餐表"};
			tableInfoList.add(tableInfo);
			tableInfo = new String[]{"CP_Product_PT_Detail","Id","商品套餐明细表"};
			tableInfoList.add(tableInfo);
			tableInfo = new String[]{"CP_Busi_PT_Detail","Id","业务商品套餐明细表"};
			tableInfoList.add(tableInfo);
			tableInfo = new String[]{"CP_Busi_Detail_Ext","Id","单行折扣明细表"};
			tableInfoList.add(tableInfo);
			tableInfo = new String[]{"CP_UserOperateLog","LogId","操作日志表"};
			tableInfoList.add(tableInfo);
			tableInfo = new String[]{"CP_WarehouseProductStockCount","Id","商品库存表"};
			tableInfoList.add(tableInfo);
			tableInfo = new String[]{"CP_Sale_Order","SaleId","销售订单"};
			tableInfoList.add(tableInfo);
			tableInfo = new String[]{"CP_Sale_Order_Detail","Id","销售订单详细"};
			tableInfoList.add(tableInfo);
			tableInfo = new String[]{"CP_Buy_Order","BuyId","进货订单"};
			tableInfoList.add(tableInfo);
			tableInfo = new String[]{"CP_Buy_Order_Detail","Id","进货订单详细"};
			tableInfoList.add(tableInfo);
			tableInfo = new String[]{"CP_AccountPeriod","APId","账期表"};
			tableInfoList.add(tableInfo);
			tableInfo = new String[]{"CP_Product_Activity","ActivityId","营销活动表"};
			tableInfoList.add(tableInfo);
			tableInfo = new String[]{"CP_Product_Activity_Detail","Id","营销活动明细表"};
			tableInfoList.add(tableInfo);
		}
		return tableInfoList;
	}
	
	/**
	 * Case-insensitive lookup: "cp_sale" and "CP_SALE" both return {"CP_Sale","SaleId","销售"}. An
	 * unknown name returns null. Once the map exists it is never rebuilt, so it reflects the list
	 * as it was on the first call.
	 */
	public static String[] getTableInfo(String tableName){
		if(tableInfoMap == null){
			tableInfoMap= new HashMap<String,String[]>();
			for(String[] tableInfo : getTableInfoList()){
				tableInfoMap.put(tableInfo[0].toLowerCase(), tableInfo);
			}
		}
		
		return tableInfoMap.get(tableName.toLowerCase());
	}
	
	public static void UploadTask() throws JSONException{
		LogUtil.i("BASE_BUSINESS","UploadTask start");

		// This default doubles as a first-sync marker: both no-connection alert paths and
		// applyDownloadedDb compare downloadTime against it.
		String downloadTime_Default = "1999-01-01 00:00:00";

		JSONObject json_downloadTime = DBHelper.queryJSONObject(
				"select value from cp_sys_config_m where key = 'DownLoadTime'", null);
		downloadTime = downloadTime_Default;

		// The stored value counts only when the row exists and its Value is non-blank after
		// trimming; otherwise downloadTime keeps the default.
		if(json_downloadTime != null && json_downloadTime.has("Value")
				&& json_downloadTime.getString("Value").trim().length() > 0){
			downloadTime = json_downloadTime.getString("Value").trim();
		}

		String createDownloadDate="";
		JSONObject json_CreateDownloadDate = DBHelper.queryJSONObject(
				"select value from cp_sys_config_m where key = 'CreateDownloadDate'", null);
		if(json_CreateDownloadDate != null && json_CreateDownloadDate.has("Value")
				&& json_CreateDownloadDate.getString("Value").trim().length() > 0){
			createDownloadDate = json_CreateDownloadDate.getString("Value").trim();
		}

		// The early exit uses the application's cached connectivity flag. During a login sync the
		// flag isLoginSyc is cleared first, so the ReLoginAlert is sent at most once, and only
		// when no download time was ever stored.
		boolean isConnSuc = JoyinWiseApplication.isServer_can_connection();
		if(! isConnSuc ){

			//登录同步数据(ReLogin)状态下，连接不上服务器弹出提示框
			if(LoginActivity.isLoginSyc){
				LoginActivity.isLoginSyc = false;

				if(downloadTime_Default.equals(downloadTime))// 第一次登录
				{
					if (downloadTime_Default.equals(downloadTime))
						baseAct.sendMessageToActivity("",MessageType.ReLoginAlert);
				}
			}

			return ;
		}
		
		HttpURLConnection conn = null;
		try {
		// Every header below must be added before getOutputStream is called; HttpURLConnection
		// refuses new request properties once the connection is open.
		URL url = new URL(APPConstants.WEB_ROOT + "SqlLite/UploadSqlLiteDB4");
		
		LogUtil.e("UpdateDBActivity url is ", "SqlLite/UploadSqlLiteDB4");
		
		conn = (HttpURLConnection) url.openConnection();
		
		// 5 * 60 * 1000 = 300000 ms, five minutes. Only the connect timeout is set here; reading
		// the reply uses the connection's default read timeout.
		conn.setConnectTimeout(5 * 60 * 1000);
		conn.setDoInput(true);
		conn.setDoOutput(true);
		conn.setRequestMethod("POST");
		
		conn.addRequestProperty("DownLoadTime", downloadTime);
		conn.addRequestProperty("CreateDownloadDate", createDownloadDate);
		conn.addRequestProperty("ZipType", "1");		
		conn.addRequestProperty("ClientType", "Android");
		// A fresh random UUID per request, so each upload carries a distinct transaction number.
		conn.addRequestProperty("transNo", UUID.randomUUID().toString());
		conn.addRequestProperty("AppVersion", AndroidUtil.getAppVersionName(baseContext));
		conn.addRequestProperty("VersionCode", baseContext.getResources().getString(R.string.version_code));
		conn.addRequestProperty("DataVer", APPConstants.DATA_BASE_VER); //数据库版本
		conn.addRequestProperty("UserId", UserLoginInfo.getInstances().getUserId());
		conn.addRequestProperty("ContactId", UserLoginInfo.getInstances().getContactId());
		conn.addRequestProperty("SOBId", UserLoginInfo.getInstances().getSobId());
		conn.addRequestProperty("IsOpenMultiWarehouse", UserLoginInfo.getInstances().getIsOpenMultiWarehouse()+"");
		
		conn.setRequestProperty("content-type","application/octet-stream");
		conn.setRequestProperty("Token", UserLoginInfo.getInstances().getToken());		
		conn.addRequestProperty("IsCompressBackData", "true");		
		conn.addRequestProperty("IsFirstSyn", "0");

		// Counted before uploading for two reasons: it picks the transport below, and it is
		// compared with the count taken after the sync finishes.
		int offLineDataCount = DBHelper.getOffLineDataCount(); //执行同步之前获取增量数据条数，

		Log.i("offLineDataCount", offLineDataCount + "");

		LogUtil.d("增量同步Http请求header为", conn.getRequestProperties().toString());

        // The warning is only an alert. The upload proceeds whether or not pending bills were
        // found.
        if (BalanceState.equals("1")) {
            boolean hasDateWhichWillCauseError = hasPendingBillsBeforeBalance();
            if (hasDateWhichWillCauseError) {
                String docName = BusiUtil.getProductType() == 51?"网店订单":"销售订单";
                baseAct.alert("您上传的数据中，存在处于待结存期间（" + LoginActivity.LastBalanceDate +
                        "之前）的 待出库/待入库/未支付的销售/" + docName + "/销售退货/进货/进货订单/进货退货/调拨单，请尽快处理完成，否则会导致结存失败！");
            }
            LogUtil.d("HasDateWhichWillCauseError", "是否有数据会导致结存失败——" + hasDateWhichWillCauseError);
        }
        LogUtil.d("HasDateWhichWillCauseError", BalanceState.equals("1") ? "正在结存排队" : "不在结存排队");
		// The comparison is strict, so a count equal to Date_Up_Sql_Max_Line still takes the JSON
		// path with DataType "3". Only larger counts send a zipped database file with DataType
		// "1".
		if(offLineDataCount > APPConstants.Date_Up_Sql_Max_Line){
			
			String fileName = DBHelper.createUpTempDbFile();
			
			// Drops the last three characters, for example "abc.db" becomes "abc". Every file in
			// DBHelper.PATH whose name contains that prefix goes into a zip named after the
			// current time in milliseconds.
			String fileNamePrefix = fileName.substring(0, fileName.length() - 3);			
			String zipFile = DBHelper.PATH +(new Date().getTime())+ ".zip";
			
			ZipManager.createZipByFileNameContains(DBHelper.PATH,fileNamePrefix, zipFile);
			
			File file = new File(zipFile);
			FileInputStream fis = new FileInputStream(file);
			try {
						
			// Streams the zip in 10 KB chunks; the loop ends when read returns 0 or -1.
			int size = 10 * 1024;
			byte[] data = new byte[size];
			int len = 0;
			
			conn.addRequestProperty("DataType","1");
			conn.addRequestProperty("FileName", fileName);
			
			BufferedOutputStream dos = new BufferedOutputStream(conn.getOutputStream());
			while ((len = fis.read(data, 0, size)) > 0) {
                dos.write(data, 0, len);
            }

            dos.flush();
			} finally {
            fis.close();
            FileUtil.delete(zipFile);
            FileUtil.delete(DBHelper.PATH + fileName);
			}
		}
		else{
			// With no offline rows the body is "[]". The request is still sent so the server can
			// return data to download.
			JSONArray array = new JSONArray();
			if(offLineDataCount > 0)
				array = DBHelper.createUpTempDbJson();
			conn.addRequestProperty("DataType","3");
			conn.addRequestProperty("FileName",UserLoginInfo.getInstances().getTempDbName());
			BufferedOutputStream dos = new BufferedOutputStream(conn.getOutputStream());
			dos.write(array.toString().getBytes(), 0, array.toString().getBytes().length);
            dos.flush();
		}
		
		// getInputStream blocks until the server replies. synProgress moves to deltaMakeData
		// before the wait and to deltaUpload once the whole reply has been read.
		synProgress = deltaMakeData;
		InputStream input = conn.getInputStream();
		String re = StringUtil.inputStream2String(input);
		synProgress = deltaUpload;

		JSONObject json = new JSONObject(re);
		
		LogUtil.i("DataSql",json.toString());
		
		// On success, DataType "1" means a zip to download and "2" means table rows inline in
		// DataJson. Any other DataType applies nothing and falls through to the after-sync step.
		if(json.getBoolean(BusinessData.RP_IsSuccess)){
			JSONObject data = json.getJSONObject("Data");
			if("1".equals(data.getString("DataType"))){
				//zip文件下载同步

				String url_db = data.getString("SqlLiteUrl");
				LogUtil.d("db_url",url_db);
				downloadDb(url_db,data.getString("DownDBFileName"));
			}else if("2".equals(data.getString("DataType"))){
				//json格式同步
				JSONObject dataJson = new JSONObject(data.getString("DataJson"));
				LogUtil.show("同步返回数据:",dataJson.toString());
				if(dataJson.length() > 0){
					String table_name = "";
					String table_key = "";							
					// Iterates the known table list rather than the keys of dataJson, so rows are
					// applied in list order and only for listed tables. dataJson keys must be
					// lower-case to be found.
					for(String[] tableInfo : getTableInfoList()){
						table_name = tableInfo[0].toLowerCase();
						table_key = tableInfo[1];
						if(dataJson.has(table_name))
							sysDataJSON(dataJson.getJSONArray(table_name) , table_name, table_key);
					}
				}
			}
		}else{
			// On failure the server message goes to synError. RequstState values 1, 2, 4, and 3
			// when IsCanEditData is set, each post a message and return before DownLoadTime is
			// saved; other states fall through.
			synError = json.getString(BusinessData.RP_Message);
			
			if(json.has(BusinessData.RequstState)){
				int requestState = json.getInt(BusinessData.RequstState);
				LogUtil.e("BaseBusiness", requestState + "");
				if(1 == requestState)
				{
					//权限验证
					baseAct.sendMessageToActivity("",MessageType.NO_PERMISSION);
					return ;
				}
				else if(2 == requestState)
				{
					baseAct.sendMessageToActivity("",MessageType.LOGIN_TIMEOUT);
					return ;
				}
				else if(3 == requestState)
				{
					//切换帐套后同步返回帐套已删除
					if(LoginActivity.IsCanEditData)
					{
						baseAct.sendMessageToActivity("",MessageType.SOB_CHANGE);
						return ;
					}
				}
				else if(4 == requestState)
				{
					baseAct.sendMessageToActivity("",MessageType.OTHER_LOGIN);
					return ;
				}
			}
		}
		
		// Reached after a successful reply, or after a failure whose state did not return early.
		synProgress = deltaSyn;//下载完成，开始保存本地数据
		
		//如果当前增量数据全部同步完成（无增量数据），则认为本次手动同步成功，记录同步时间---
		int offLineDataCountAfterSync = DBHelper.getOffLineDataCount(); //执行同步之后获取增量数据条数，
		LogUtil.d("BaseActivity offLineDataCount", offLineDataCountAfterSync + "");
		// DownLoadTime is saved only when no offline rows remain. The value read here may already
		// have been replaced by the synced cp_sys_config_m rows.
		if(offLineDataCountAfterSync == 0){
			String query = "select value from cp_sys_config_m where key = 'DownLoadTime'";
			JSONObject localSys_json = DBHelper.queryJSONObject(query,null);
			if(localSys_json != null && localSys_json.has("Value"))
				AndroidUtil.saveUpdateDBTime(localSys_json.getString("Value"));
		}
		
		LogUtil.i("BASE_BUSINESS","UploadTask end");
				
		} catch (Exception e) {
			e.printStackTrace();

			// Runs a fresh connectivity check and blocks this thread on get() until its Boolean
			// result arrives. Until then isConnSuc keeps its earlier value.
			AsyncTask asyncTask = new CheckNetTask().execute("");
			try {
				isConnSuc = (Boolean)asyncTask.get();
			} catch (InterruptedException e1) {
				e.printStackTrace();
			} catch (ExecutionException e1) {
				e.printStackTrace();
			}

			//若服务器连接失败
			if(! isConnSuc){
				//登录同步数据(ReLogin)状态下，连接不上服务器弹出提示框
				if(LoginActivity.isLoginSyc){
					LoginActivity.isLoginSyc = false;

					if(downloadTime_Default.equals(downloadTime))// 第一次登录
					{
						String loginName = "";

						if(LocalUserInfo.getInstances(baseAct) != null)
						{
							loginName = LocalUserInfo.getInstances(baseAct).getLoginName();
						}

						if (downloadTime_Default.equals(downloadTime))
							baseAct.sendMessageToActivity(loginName,MessageType.ReLoginAlert);
					}
				}

				return ;
			}
			// The server was reachable but something failed, so a generic error is recorded and
			// progress jumps to deltaSyn so observers see the sync end.
			synError = "同步数据出现错误!";
			synProgress = deltaSyn;
		} finally {
			// Runs on every exit, including the early returns for permission, timeout, account-set
			// and other-login states.
			if(conn != null)
				conn.disconnect();
		}
	}

    /**
     * 是否有会导致结存失败的数据（待结存期间（包括结存当天）的 待出库/待入库/未支付的销售/进货 ）
	 * @return
     */
	private static boolean hasPendingBillsBeforeBalance() throws JSONException {

		// Each CP_Data_Version_M row names a local record not yet written back, through TableName
		// and KeyValue. Only CP_Warehouse_IO, CP_Sale_Order and CP_Buy_Order rows are checked. The
		// method returns true at the first match and false when none match or the table is empty.
		JSONArray array = DBHelper.queryJSONArray("select * from CP_Data_Version_M",null);
		LogUtil.d("HasDateWhichWillCauseError",array.toString());
		boolean hasPendingBills = false;

		for(int i=0;i<array.length();i++){
			//未写回数据封包
			JSONObject versionRecord = array.getJSONObject(i);
			String tableName = versionRecord.getString("TableName").toLowerCase();


			// Table names are compared lower-cased, so any casing stored in TableName matches.
			if(tableName.equals("CP_Warehouse_IO".toLowerCase())){ //待出入库单据
				if(hasPendingWarehouseIO(versionRecord)){
					LogUtil.d("HasDateWhichWillCauseError","有待出入库单会导致结存失败");
					return true;
				}
			}

			if(tableName.equals("CP_Sale_Order".toLowerCase())){
				if(hasPendingSaleOrder(versionRecord)){
					LogUtil.d("HasDateWhichWillCauseError","有销售订单会导致结存失败");
					return true;
				}
			}

			if(tableName.equals("CP_Buy_Order".toLowerCase())){
				if(hasPendingBuyOrder(versionRecord)){
					LogUtil.d("HasDateWhichWillCauseError","有进货订单会导致结存失败");
					return true;
				}
			}

		}

		return hasPendingBills;
	}

	/**
	 * A record counts when it is not written back, BillState is 0, IOState is 1 or 2, and
	 * PayOrderStatus is null or 1. Its effective date must be on or before LastBalanceDate, where
	 * the effective date is the transfer's TranDate when BusiId matches a transfer and BusiDate
	 * otherwise. Dates compare as text, so both sides need the same format.
	 */
	private static boolean hasPendingWarehouseIO(JSONObject versionRecord) throws JSONException {
		String value = versionRecord.getString("KeyValue");
		//待出入库sql
		String query = "SELECT * FROM CP_Warehouse_IO a " +
				"LEFT JOIN CP_Transfer b ON a.BusiId = b.TranId " +
				"WHERE a.WriteBack = 0 AND a.BillState = 0 AND a.IOState IN (1, 2) " +
				"AND IFNULL(b.TranDate, a.BusiDate) <= '" + LoginActivity.LastBalanceDate + "' " +
				"AND (a.PayOrderStatus IS NULL OR a.PayOrderStatus = 1) " +
				"AND lower(a.IOId) = lower('" + value + "')";
		// The IOId match is case-insensitive because both sides are lower-cased.
		JSONArray iOArray = DBHelper.queryJSONArray(query, null);
		LogUtil.d("HasDateWhichWillCauseError",iOArray.toString());
		return iOArray.length() > 0;
	}

	/**
	 * 存在待结存期间（包括结存当天）的未回写销售订单
	 * @param versionRecord
	 * @return
	 * @throws JSONException
     */
	private static boolean hasPendingSaleOrder(JSONObject versionRecord) throws JSONException{
		// Matches an order not written back whose SaleDate is on or before LastBalanceDate (a text
		// comparison). Unlike the warehouse check, the SaleId match is case-sensitive.
		String value = versionRecord.getString("KeyValue");

		String query = "SELECT * FROM CP_Sale_Order a " +
				"WHERE a.WriteBack = 0 " +
				"AND a.SaleDate <= '" + LoginActivity.LastBalanceDate + "' " +
				" AND a.SaleId = '" + value + "'" ;

		JSONArray saleOrderArray = DBHelper.queryJSONArray(query, null);
		return saleOrderArray.length() > 0;
	}

	/**
	 * 存在待结存期间（包括结存当天）的未回写进货订单
	 * @param versionRecord
	 * @return
	 * @throws JSONException
	 */
	private static boolean hasPendingBuyOrder(JSONObject versionRecord) throws JSONException{
		// Same rule as the sale order check, applied to BuyDate and BuyId.
		String value = versionRecord.getString("KeyValue");

		String query = "SELECT * FROM CP_Buy_Order a " +
				"WHERE a.WriteBack = 0 " +
				"AND a.BuyDate <= '" + LoginActivity.LastBalanceDate + "' " +
				" AND a.BuyId = '" + value + "'" ;

		JSONArray buyOrderArray = DBHelper.queryJSONArray(query, null);
		return buyOrderArray.length() > 0;
	}

	/**
	 * Downloads the zip into the cache directory, unpacks it there, and applies the .db file
	 * expected under the "file/" subfolder. Malformed URLs and I/O errors set synError and move
	 * progress to deltaSyn. Any other exception is only printed, leaving progress where it was.
	 */
	public static void downloadDb(String url,String downDBFileName){
		LogUtil.i("BASE_BUSINESS","DownloadDbTask start");

		// Creates the cache directory if missing, including any parent directories.
		File file = new File(baseAct.getCachePath());
		if(!file.exists())
			file.mkdirs();

		OutputStream output = null;
		InputStream input = null;
        try 
        {
			URL url1 = new URL(url);
			URLConnection urlConn = url1.openConnection();
			urlConn.setConnectTimeout(5 * 60 * 1000);
			
			file = new File(baseAct.getCachePath() + downDBFileName);
			// Rejects names such as "../x.zip" whose canonical path leaves the cache directory.
			// The IOException thrown here is handled by the catch below as a sync error.
			if(!isInsideFolder(new File(baseAct.getCachePath()), file)){
				throw new IOException("文件路径错误: " + downDBFileName);
			}
			// FileOutputStream truncates an existing file, so an older download of the same name
			// is overwritten.
			if(!file.exists()){
				file.createNewFile();
			}
			input = urlConn.getInputStream();
            output = new FileOutputStream(file);

            byte[] buffer = new byte[10 * 1024];
            for (int count; (count = input.read(buffer)) != -1;) {
                output.write(buffer, 0, count);
            }
            output.flush();
            
            // Progress is marked as downloaded before unzipping starts.
            synProgress = deltaDownload;//文档下载完成，开始解压文档
			ZipManager.releaseZipToFile(baseAct.getCachePath() + downDBFileName,baseAct.getCachePath());
			
			// Replaces every ".zip" in the name, for example "abc.zip" becomes "abc.db", then
			// checks that path too. Paths are built by plain concatenation, so getCachePath is
			// expected to end with a separator.
			downDBFileName = downDBFileName.replace(".zip", ".db");
			if(!isInsideFolder(new File(baseAct.getCachePath()), new File(baseAct.getCachePath() + "file/" + downDBFileName))){
				throw new IOException("文件路径错误: " + downDBFileName);
			}
			applyDownloadedDb(baseAct.getCachePath() + "file/" + downDBFileName);

        } 
        catch(MalformedURLException mal)
    	{
        	mal.printStackTrace();
        	synError = "下载文件链接错误!";
        	synProgress = deltaSyn;
    	}
        catch(IOException e)
        {
        	e.printStackTrace();
        	synError = "同步数据出现错误!";
        	synProgress = deltaSyn;
        }
        catch(Exception e)
        {
        	e.printStackTrace();
        }
        finally {
        	LogUtil.d("finally","finally 执行了");
			try {
				if(output!=null)
				{
					output.close();
				}
				if(input!=null)
				{
					input.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
        }
        
        LogUtil.i("BASE_BUSINESS","DownloadDbTask end");
	}
	
	/**
	 * Canonical paths resolve ".." and links before comparing. The trailing separator keeps a base
	 * of "/cache" from matching "/cache2/x", since the prefix becomes "/cache/".
	 */
	private static boolean isInsideFolder(File base, File target) throws IOException {
		String basePath = base.getCanonicalPath();
		if(!basePath.endsWith(File.separator)){
			basePath = basePath + File.separator;
		}
		return target.getCanonicalPath().startsWith(basePath);
	}

	/**
	 * With a stored download time, every listed table is merged from the temporary database page
	 * by page. On first sync, with the default time, the main database is closed and the file is
	 * copied over its file. DBHelper.initDB reopens it in the finally block even when the copy
	 * fails. Errors are only printed, though a failed copy also sets synError.
	 */
	private static void applyDownloadedDb(String tmpDBName){	
		LogUtil.i("BASE_BUSINESS","SynDataTask start");
		try{
			if(!"1999-01-01 00:00:00".equals(downloadTime))
			{
				TempDBHelper.initDB(tmpDBName);
				for(String[] tableInfo : getTableInfoList()){
					buildInsertSqlByTempDbAndPage(tableInfo[0],tableInfo[1],tableInfo[2],1);
				}
			}
			else
			{
				DBHelper.db.close();
				
				String oldDBName = DBHelper.getDbFilePath();			
				try {
				FileUtil.copyFile(new File(tmpDBName),new File(oldDBName));
				
				} catch (Exception e) {
					synError = "同步数据出现错误!";
					throw e;
				} finally {
					DBHelper.initDB();
				}
			}
		}catch(Exception e){			
			e.printStackTrace();
		}
		
		LogUtil.i("BASE_BUSINESS","SynDataTask end");
	}
	  
	/**
	 * Rows read from the temporary database per page.
	 */
	private static final int limit = 100;
	/**
	 * Page n reads from offset (n-1)*100; page 3 gives "limit 200,100". A full page triggers the
	 * next page, so a table of exactly 200 rows ends with an empty third page that applies
	 * nothing. Recursion depth grows by one per 100 rows.
	 */
	public static void buildInsertSqlByTempDbAndPage(String tableName,
			String tableKey,String tableDesc,int page) throws JSONException{		
		String query = "select * from " + tableName +
			" limit " + ((page - 1) * limit) + "," + limit;
		JSONArray dataArray = TempDBHelper.queryJSONArray(query,null);
		sysDataJSON(dataArray , tableName,tableKey);
		if(dataArray.length() == limit)
			buildInsertSqlByTempDbAndPage(tableName,tableKey,tableDesc,page + 1);
	}
	
 /**
  * JSON数据同步方法
  * @param dataArray
  * @param tableName
  * @param tableKey
  * @throws JSONException 
  */
	public static void sysDataJSON(JSONArray dataArray , String tableName,String tableKey) throws JSONException{

		// All rows are applied in one transaction. If any row throws before
		// setTransactionSuccessful, endTransaction in the finally block rolls the whole batch
		// back.
		if(dataArray.length() > 0){
			
			String result = "";
			JSONObject json = null,
				keyJson,
				versionJson;
			
			DBHelper.db.beginTransaction();
			try {
			
			for(int i = 0; i < dataArray.length(); i ++){
				json = dataArray.getJSONObject(i);
				LogUtil.d("UpdateDBActivity", "同步返回数据为：" + json.toString());
				// The key value is quoted as text when looking up the local row.
				String query = "select * from " + tableName +
					" where " + tableKey + "='" +json.getString(tableKey) + "'";
				keyJson = DBHelper.queryJSONObject(query,null);
				
				// The row already exists locally: decide between updating it and leaving the local
				// edit pending.
				if(keyJson != null && keyJson.has(tableKey))
				{			
					String sql_delete_local_version = "delete from CP_Data_Version_M "
						+ "where LOWER(TableName) ='" + tableName.toLowerCase() + "'"
						+ " and LOWER(KeyName)='" + tableKey.toLowerCase() + "'"
						+ " and LOWER(keyValue)='" + keyJson.getString(tableKey).toLowerCase() + "'";
					
					// IsEdit of -1 only clears the local version record and skips the update; the
					// local row itself is kept unchanged.
					if(json.has("IsEdit")
						&&StringUtil.isStringNotEmpty(json.getString("IsEdit"))
						&&-1==json.getInt("IsEdit"))
					{

						DBHelper.db.execSQL(sql_delete_local_version);
						continue;
					}						
					
					// Reuses the delete statement's WHERE clause, so the select finds exactly the
					// version record the delete would remove.
					query = sql_delete_local_version.replaceAll("delete ", "select * ");
					versionJson = DBHelper.queryJSONObject(query,null);
										
					boolean versionSame = true;
					
					// Without IsEdit the server row always wins. With a version record, it wins
					// only when Version equals the IsEdit text; for example local "2" with server
					// "2" applies, while server "3" is skipped and the local change stays pending.
					// With no version record, a non-blank IsEdit is skipped.
					if(!json.has("IsEdit"))
						versionSame = true;
					else if(versionJson != null && versionJson.has("Version")){
						if(!versionJson.getString("Version").equals(json.getString("IsEdit"))){
							versionSame = false;
						}
					}
					else if(StringUtil.isStringNotEmpty(json.getString("IsEdit"))){
						versionSame = false;
					}
					
					if(versionSame || (StringUtil.isStringNotEmpty(json.getString("IsEdit"))
						&&-1==json.getInt("IsEdit")))
					{
						// Server config rows also refresh UserLoginInfo, but only on this update
						// path when the row already exists locally.
						if(tableName.toLowerCase().equals("cp_sys_config")){
							UserLoginInfo.getInstances().updateConfigInfo(json);
						}
						result = SqlBuilder.buildUpdateJSON(json, tableName, tableKey);
						DBHelper.exeSQL4Syn(result);
						// Clearing the version record marks the local row as matching the server
						// again.
						DBHelper.db.execSQL(sql_delete_local_version);
					}
				}
				else
				{
					// Stock rows are matched by warehouse and product rather than by Id, so any
					// row for the same pair is removed, case-insensitively, before the insert adds
					// the server's row.
					if(tableName.toLowerCase().equals("cp_warehouseproductstockcount")){ //各仓库商品库存，插入前删除掉表内该数据
						String sql = "delete from cp_warehouseproductstockcount where "
									+ "lower(warehouseid) = lower('" + json.getString("WarehouseId") + "') "
									+ "and lower(productid) = lower('" + json.getString("ProductId") + "')";
						DBHelper.exeSQL4Syn(sql);
					}


					result = SqlBuilder.buildInsertJSON(json, tableName);
					DBHelper.exeSQL4Syn(result);
				}
			}
			DBHelper.db.setTransactionSuccessful();
			} finally {
			DBHelper.db.endTransaction();
			}
		}

        // Runs even for an empty array, so syncing any of these three tables flags the main screen
        // to reload its last money record.
        if(StringUtil.isStringNotEmpty(tableName) && (
                tableName.toLowerCase().equals("CP_Sale".toLowerCase())
                        || tableName.toLowerCase().equals("CP_Buy".toLowerCase())
                        || tableName.toLowerCase().equals("CP_Capital_Detail".toLowerCase())
        ))
        {
            MainWithFragmentsActivity.needQueryLastMoneyRecord = true;
        }
	}
	
	/**
	 * Sets up the title bar, whose left button closes the screen, and the sync button.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {          
		super.onCreate(savedInstanceState);
		setContentView(R.layout.update_db);

		TitleBarView tbv = (TitleBarView) findViewById(R.id.titleBar);
		tbv.setTitle("同步数据");
		tbv.setBtnLeftOnClickListener(v -> onBtnLeftClick(v));

		findViewById(R.id.btnSyn).setOnClickListener(v -> onSynBtnClick(v));
	}

	private void onBtnLeftClick(View v) {
		UpdateDBActivity.this.finish();
	}

	/**
	 * The CheckNetTask started here runs asynchronously. The connectivity flag read next holds
	 * whatever an earlier check left in it.
	 */
	private void onSynBtnClick(View v) {

		new CheckNetTask().execute("");

		if(!JoyinWiseApplication.isServer_can_connection())
		{
			AndroidUtil.showToastMessage(UpdateDBActivity.this,"当前无法连接到服务器，请检查您的网络是否正常！",Toast.LENGTH_LONG);		
		}
		else
		{
			// Prevents starting a second sync while an upload of offline data is already running.
			if(APPConstants.isUpLoadingOffLineData)
			{
				AndroidUtil.showToastMessage(UpdateDBActivity.this,"后台正在同步，如有问题，请稍侯再试...",Toast.LENGTH_LONG);
			}
			else
			{
				// Marks offline data as present and resets progress to 0 before the service
				// starts, so the screen shows a fresh sync.
				DBHelper.hasOffLineData = true;
				synProgress = 0;// 开始下载					

				Intent intent = new Intent(UpdateDBActivity.this, UpDateDataIntentService.class);
				UpdateDBActivity.this.startService(intent);
			}
		}
	}   
}
