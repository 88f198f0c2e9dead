/*
 * Syncs data between the app's local database and the server, and keeps the per-user preference
 * that turns offline sync on or off. The first sync asks the server whether all data may be
 * downloaded. If it may, it starts UpDateDataIntentService. If not, it shows a month-count dialog,
 * then on a worker thread posts a first-sync request, downloads the returned zip into the cache,
 * unzips it and copies the database over the local one. The offline path, returned as an
 * Observable, uploads queued local rows, applies any rows the server sends back, then deletes the
 * local database files. The singleton carries state between these steps: canDownloadAll and
 * selectedMonth feed the first-sync headers, and syncDialog holds the dialog on screen.
 */
package com.obbedor.wise.seller.activity.sync;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.Toast;

import com.growingio.android.sdk.agent.VdsAgent;
import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.bean.BusinessData;
import com.obbedor.app.core.bean.UserLoginInfo;
import com.obbedor.app.core.common.APPConstants;
import com.obbedor.app.core.common.APPUrl;
import com.obbedor.app.core.common.AndroidUtil;
import com.obbedor.app.core.common.BusiUtil;
import com.obbedor.app.core.common.FileUtil;
import com.obbedor.app.core.common.LogUtil;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.common.StringUtil;
import com.obbedor.app.core.common.ZipManager;
import com.obbedor.app.core.common.net.AsyncRequestUtil;
import com.obbedor.app.core.common.net.ResultCallBack;
import com.obbedor.app.core.db.DBHelper;
import com.obbedor.app.core.service.UpDateDataIntentService;
import com.obbedor.app.core.task.CheckNetTask;
import com.obbedor.app.core.views.ConfirmDialog;
import com.obbedor.wise.seller.JoyinWiseApplication;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.activity.login.LoginActivity;
import com.obbedor.wise.seller.activity.main.newfunction.INewFunction;
import com.obbedor.wise.seller.activity.setting.UpdateDBActivity;
import com.obbedor.wise.seller.activity.sync.view.SyncBaseDialog;
import com.obbedor.wise.seller.activity.sync.view.SyncFailureDialog;
import com.obbedor.wise.seller.activity.sync.view.SyncSelectCountDialog;
import com.obbedor.wise.seller.event.SyncSettingEvent;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SynchronyUtil {
    /**
     * Created lazily by getInstance; all instance state below lives on this one object, so values
     * set during one sync remain visible to the next call.
     */
    private static SynchronyUtil instance;
    /**
     * Set from the server's CanDownloadAll answer in firstSync and sent as the CanDownloadAll
     * header, "1" or "0", in the first-sync request.
     */
    private boolean canDownloadAll = false;
    /**
     * Holds whichever dialog firstSync's error path or showSelectCountDialog last created;
     * onSelectCountConfirmed casts it back to SyncSelectCountDialog, so it must still hold that
     * dialog when the start button is clicked.
     */
    private SyncBaseDialog syncDialog;
    /**
     * Reset to 0 at the start of firstSync and written to the log once the first-sync response
     * stream is open.
     */
    private int syncProgress = 0;
    /**
     * Month count picked in the select-count dialog, sent as the DownloadDateLength header of the
     * first-sync request.
     */
    private String selectedMonth;

    private SynchronyUtil() {

    }

    /**
     * Double-checked creation: the outer null test skips the lock once the instance exists, and
     * the inner test under the class lock keeps two threads from both constructing one.
     */
    public static SynchronyUtil getInstance() {
        if (instance == null) {
            synchronized (SynchronyUtil.class) {
                if (instance == null) {
                    instance = new SynchronyUtil();
                }
            }
        }

        return instance;
    }

    /**
     * Acts only in offline mode and only when more than seven days have passed without a sync. It
     * starts a CheckNetTask with a label string, then shows a prompt whose "sync now" button goes
     * to onSyncNowClicked and whose "next time" button has no listener.
     */
    public static void checkHasNoSyncData(final BaseActivity context) {
        if (!BusiUtil.isOnlinePattern()) {
            //离线模式提示同步
            if (AndroidUtil.hasMoreThan7DaysNotSynced()) {
                CheckNetTask checkNetTask = new CheckNetTask();
                checkNetTask.execute("过多数据未同步检查网络");
                ConfirmDialog dialog = new ConfirmDialog(context, "友情提示",
                        "您超过一周未进行过同步，这可能导致数据出错或同步异常，为保证您的数据安全，请尽快联网同步。",
                        "立即同步", (dialog1, which) -> {
                            onSyncNowClicked(context, dialog1, which);
                        }, "下次吧", null, false);
                dialog.show();
                // After the normal show(), VdsAgent is told about the dialog only when
                // isRightClass matches the Dialog show()V signature.
                if (VdsAgent.isRightClass("android/app/Dialog", "show", "()V", "android/app/Dialog")) {
                    VdsAgent.showDialog((Dialog) dialog);
                }
            }
        }
    }

    /**
     * Starts UpDateDataIntentService and closes the prompt only when the application's
     * server-connection flag is set; otherwise it shows a check-the-network toast and leaves the
     * dialog open, so the user can press again.
     */
    private static void onSyncNowClicked(BaseActivity context, DialogInterface dialogInterface, int which) {
        if (JoyinWiseApplication.isServer_can_connection()) {
            context.showToastMessage("开始同步");
            context.startService(new Intent(context, UpDateDataIntentService.class));
            dialogInterface.dismiss();
        } else {
            context.showToastMessage("请检查网络");
        }
    }

    /**
     * Posts an empty JSON body to the query-all-system-config URL; the handler passes the reply to
     * applySysConfig.
     */
    public static void updateConfig(BaseActivity activity) {
        AsyncRequestUtil.getInstance(activity).request(
                obj -> applySysConfig(obj),
                new JSONObject(),
                APPUrl.URL_QueryAllSysConfig);
    }

    /**
     * Walks the Data array and applies only the IsOpenIO code, e.g. ConfigValue "1" sets it true
     * and "0" sets it false; if the code appears twice the last entry wins. A non-numeric value
     * throws NumberFormatException and a missing key throws JSONException, stopping the scan.
     */
    private static void applySysConfig(JSONObject data) throws JSONException {
        JSONArray jsonArray = data.getJSONArray("Data");
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject jsonObject = jsonArray.getJSONObject(i);
            String configCode = jsonObject.getString("ConfigCode");
            String configValue = jsonObject.getString("ConfigValue");
            if (configCode.equals("IsOpenIO")) {
                UserLoginInfo.getInstances().setIsOpenIO(Integer.valueOf(configValue) == 1);
            }
        }
    }

    /**
     * Sync counts as on when either the login-name key or the SOB-id key holds true; both default
     * to false when absent.
     */
    public static boolean isOpenSync(BaseActivity activity) {
        return BusiUtil.getSharedPreferencesValue(activity, UserLoginInfo.getInstances().getUserLoginName() + "_synchronous", false)
                || BusiUtil.getSharedPreferencesValue(activity, UserLoginInfo.getInstances().getSobId() + "_synchronous", false);
    }

    /**
     * Reads only the login-name key for the given user, with no SOB-id fallback.
     */
    public static boolean isOpenSync(BaseActivity activity, String userName) {
        return BusiUtil.getSharedPreferencesValue(activity, userName + "_synchronous", false);
    }

    /**
     * Writes the same flag under both keys that isOpenSync reads, then posts a SyncSettingEvent so
     * subscribers see the change.
     */
    public static void setOpenSync(Context activity, boolean isOpen) {
        BusiUtil.setSharedPreferencesValue(activity, UserLoginInfo.getInstances().getSobId() + "_synchronous", isOpen);
        BusiUtil.setSharedPreferencesValue(activity, UserLoginInfo.getInstances().getUserLoginName() + "_synchronous", isOpen);
        EventBus.getDefault().post(new SyncSettingEvent(isOpen));
    }

    /**
     * True once any value has been stored for the current SOB id, so a stored false still returns
     * true; this tells "never answered" apart from "turned off".
     */
    public static boolean hasOpenSyncRec(BaseActivity activity) {
        SharedPreferences settings = activity.getSharedPreferences(APPConstants.SharedPreferences_URL, Context.MODE_PRIVATE);
        return settings.contains(UserLoginInfo.getInstances().getSobId() + "_synchronous");
    }

    /**
     * Builds, without connecting, the POST for a non-first sync. DownLoadTime comes from the local
     * config table and falls back to 1999-01-01 00:00:00 when the row is missing or blank;
     * CreateDownloadDate falls back to an empty string. The caller must add DataType and FileName
     * and write the body before reading the response; uploadLocalData does both.
     */
    public static HttpURLConnection getSyncHttpURLConnection(BaseActivity activity) throws IOException, JSONException {
        JSONObject dtJSONObject = DBHelper.queryJSONObject("select value from cp_sys_config_m where key = 'DownLoadTime'", null);

        // Reset before the lookup, so a value left over from an earlier call is never sent.
        UpdateDBActivity.downloadTime = "1999-01-01 00:00:00";
        if (dtJSONObject != null && dtJSONObject.has("Value") && dtJSONObject.getString("Value").trim().length() > 0)
            UpdateDBActivity.downloadTime = dtJSONObject.getString("Value").trim();

        JSONObject syncCreateDate = DBHelper.queryJSONObject("select value from cp_sys_config_m where key = 'CreateDownloadDate'", null);
        String createDate = "";
        if (syncCreateDate != null && syncCreateDate.has("Value") && syncCreateDate.getString("Value").trim().length() > 0)
            createDate = syncCreateDate.getString("Value").trim();

        // Same endpoint as requestFullSyncData; the two requests differ in their headers, here
        // IsFirstSyn "0" and the DownLoadTime read above.
        URL url = new URL(APPConstants.WEB_ROOT + "SqlLite/UploadSqlLiteDB4");
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        // 5 * 60 * 1000 = 300000 ms, a five-minute connect timeout; no read timeout is set.
        conn.setConnectTimeout(5 * 60 * 1000);
        conn.setDoInput(true);
        // Output is enabled because uploadLocalData writes the local changes as the request body.
        conn.setDoOutput(true);
        conn.setRequestMethod("POST");

        conn.addRequestProperty("DownLoadTime", UpdateDBActivity.downloadTime);
        conn.addRequestProperty("CreateDownloadDate", createDate);
        conn.addRequestProperty("ZipType", "1");
        conn.addRequestProperty("ClientType", "Android");
        conn.addRequestProperty("transNo", UUID.randomUUID().toString());
        conn.addRequestProperty("AppVersion", AndroidUtil.getAppVersionName(activity));
        conn.addRequestProperty("VersionCode", activity.getResources().getString(R.string.version_code));//版本号
        conn.addRequestProperty("DataVer", APPConstants.DATA_BASE_VER);

        conn.addRequestProperty("UserId", UserLoginInfo.getInstances().getUserId());
        conn.addRequestProperty("ContactId", UserLoginInfo.getInstances().getContactId());
        conn.addRequestProperty("SOBId", UserLoginInfo.getInstances().getSobId());
        conn.addRequestProperty("IsOpenMultiWarehouse", UserLoginInfo.getInstances().getIsOpenMultiWarehouse() + "");
        // setRequestProperty replaces any earlier value for the key, whereas addRequestProperty
        // appends another value.
        conn.setRequestProperty("content-type", "application/octet-stream");
        conn.setRequestProperty("Token", UserLoginInfo.getInstances().getToken());

        conn.addRequestProperty("IsCompressBackData", "true");

        //非首次同步
        conn.addRequestProperty("IsFirstSyn", "0");
        //日志中不输出Token
        Map<String, List<String>> logHeaders = new HashMap<>(conn.getRequestProperties());
        // getRequestProperties returns an unmodifiable map, so Token is removed from a copy; the
        // real request still carries it.
        logHeaders.remove("Token");
        LogUtil.d("Http请求header为", logHeaders.toString());

        return conn;
    }

    /**
     * Resets the progress counter and sends the UserId to syn/checkCanDownloadAllData. On error it
     * shows a SyncFailureDialog with a network tip. On success, CanDownloadAll true starts
     * UpDateDataIntentService, and false shows the month-count dialog that leads to
     * startSyncThread.
     */
    public void firstSync(final Context context) {

        syncProgress = 0;
        JSONObject obj = new JSONObject();
        // put only fails for a null key or a non-finite number, so a failure here is just printed
        // and the request is still sent.
        try {
            obj.put("UserId", UserLoginInfo.getInstances().getUserId());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        AsyncRequestUtil.getInstance(context).request(new ResultCallBack() {
                                                          @Override
                                                          public void onError(JSONObject jsonObject) {
                                                              syncDialog = new SyncFailureDialog(context);
                                                              SyncBaseDialog failureDialog = syncDialog;
                                                              failureDialog.show();
                                                              // The checks run in order and stop at the first
                                                              // class VdsAgent recognizes, so the dialog is
                                                              // reported at most once.
                                                              boolean shown = false;
                                                              if (VdsAgent.isRightClass("com/obbedor/wise/seller/activity/sync/view/SyncBaseDialog", "show", "()V", "android/app/Dialog")) {
                                                                  VdsAgent.showDialog((Dialog) failureDialog);
                                                                  shown = true;
                                                              }
                                                              if (!shown && VdsAgent.isRightClass("com/obbedor/wise/seller/activity/sync/view/SyncBaseDialog", "show", "()V", "android/widget/Toast")) {
                                                                  VdsAgent.showToast((Toast) (Object) failureDialog);
                                                                  shown = true;
                                                              }
                                                              if (!shown && VdsAgent.isRightClass("com/obbedor/wise/seller/activity/sync/view/SyncBaseDialog", "show", "()V", "android/app/TimePickerDialog")) {
                                                                  VdsAgent.showDialog((TimePickerDialog) (Object) failureDialog);
                                                                  shown = true;
                                                              }
                                                              if (!shown && VdsAgent.isRightClass("com/obbedor/wise/seller/activity/sync/view/SyncBaseDialog", "show", "()V", "android/widget/PopupMenu")) {
                                                                  VdsAgent.showPopupMenu((PopupMenu) (Object) failureDialog);
                                                              }
                                                              ((SyncFailureDialog) syncDialog).setTipText("同步失败！请检查您的网络后重试！");
                                                          }

                                                          @Override
                                                          public void onSuccess(JSONObject data) throws JSONException {
                                                              // A reply without a Data object or CanDownloadAll
                                                              // key throws JSONException out of onSuccess and
                                                              // takes neither branch.
                                                              if (data.getJSONObject("Data").getBoolean("CanDownloadAll")) {
                                                                  canDownloadAll = true;
                                                                  AndroidUtil.showToast("开始同步数据");
                                                                  context.startService(new Intent(context, UpDateDataIntentService.class));
                                                                  // Only contexts implementing INewFunction get
                                                                  // showNotification; others see just the toast.
                                                                  if (context instanceof INewFunction)
                                                                      ((INewFunction) context).showNotification();
                                                              } else {
                                                                  canDownloadAll = false;
                                                                  showSelectCountDialog(context);
                                                              }
                                                          }
                                                      }, obj,
                "syn/checkCanDownloadAllData");
    }

    private void showSelectCountDialog(Context context) {
        // Replaces syncDialog with a SyncSelectCountDialog whose start button calls
        // onSelectCountConfirmed; show() is followed by the same one-time VdsAgent reporting as in
        // firstSync.
        syncDialog = new SyncSelectCountDialog(context);
        ((SyncSelectCountDialog) syncDialog).setOnClickStartSyncListener(v -> {
            onSelectCountConfirmed(context, v);
        });
        SyncBaseDialog selectDialog = syncDialog;
        selectDialog.show();
        boolean shown = false;
        if (VdsAgent.isRightClass("com/obbedor/wise/seller/activity/sync/view/SyncBaseDialog", "show", "()V", "android/app/Dialog")) {
            VdsAgent.showDialog((Dialog) selectDialog);
            shown = true;
        }
        if (!shown && VdsAgent.isRightClass("com/obbedor/wise/seller/activity/sync/view/SyncBaseDialog", "show", "()V", "android/widget/Toast")) {
            VdsAgent.showToast((Toast) (Object) selectDialog);
            shown = true;
        }
        if (!shown && VdsAgent.isRightClass("com/obbedor/wise/seller/activity/sync/view/SyncBaseDialog", "show", "()V", "android/app/TimePickerDialog")) {
            VdsAgent.showDialog((TimePickerDialog) (Object) selectDialog);
            shown = true;
        }
        if (!shown && VdsAgent.isRightClass("com/obbedor/wise/seller/activity/sync/view/SyncBaseDialog", "show", "()V", "android/widget/PopupMenu")) {
            VdsAgent.showPopupMenu((PopupMenu) (Object) selectDialog);
        }
    }

    private void onSelectCountConfirmed(Context context, View v) {
        // The month is read before the worker starts, so selectedMonth is already set when
        // requestFullSyncData builds its headers.
        selectedMonth = ((SyncSelectCountDialog) syncDialog).getSelectMonth();
        startSyncThread(context);
        if (context instanceof INewFunction)
            ((INewFunction) context).showNotification();
    }

    private void startSyncThread(Context context) {
        // The toast runs on the click's thread; all network and file work runs on a new plain
        // Thread.
        AndroidUtil.showToast("开始同步数据");
        new Thread(() -> runSyncTask(context)).start();
    }

    /**
     * Catches any failure from the three sync steps, including a ClassCastException when the
     * context is not a BaseActivity. The toast is posted to the main looper because this runs on
     * the worker thread.
     */
    private void runSyncTask(Context context) {
        try {
            doFullSync((BaseActivity) context);
        } catch (Exception e) {
            e.printStackTrace();
            new Handler(Looper.getMainLooper()).post(() -> AndroidUtil.showToast("同步失败！请检查您的网络后重试！"));
        }
    }

    /**
     * The order matters: the request returns JSON naming the zip's URL, the zip is then saved to
     * the cache, and only then is it unpacked over the local database.
     */
    private void doFullSync(BaseActivity activity) throws Exception {
        InputStream inputStream = requestFullSyncData(activity);
        JSONObject dbFile = downloadSyncDbFile(inputStream, activity);
        replaceLocalDb(dbFile, activity);
    }

    private InputStream requestFullSyncData(BaseActivity activity) throws Exception {
        CheckNetTask checkNetTask = new CheckNetTask();
        // doInBackground is called directly, so the check runs synchronously on the worker thread.
        // When it fails during a login-triggered sync, the login flag is cleared once and a
        // ReLoginAlert is sent before the exception.
        boolean canConnectServer = checkNetTask.doInBackground("首次同步判断网络状况");

        if (!canConnectServer) {
            if (LoginActivity.isLoginSyc) {
                LoginActivity.isLoginSyc = false;
                activity.sendMessageToActivity("", MessageType.ReLoginAlert);
            }

            throw new Exception("服务器不可链接");
        }

        URL url = new URL(APPConstants.WEB_ROOT + "SqlLite/UploadSqlLiteDB4");
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setConnectTimeout(5 * 60 * 1000);
        conn.setDoInput(true);
        conn.setRequestMethod("POST");

        // The fixed early download time, IsFirstSyn "1" and DataType "3" mark a first,
        // whole-database request; no body is written because doOutput is not enabled.
        conn.addRequestProperty("DownLoadTime", "1999-01-01 00:00:00");
        conn.addRequestProperty("IsFirstSyn", "1");
        conn.addRequestProperty("CanDownloadAll", canDownloadAll ? "1" : "0");
        conn.addRequestProperty("DownloadDateLength", selectedMonth);
        conn.addRequestProperty("ZipType", "1");
        conn.addRequestProperty("ClientType", "Android");
        conn.addRequestProperty("transNo", UUID.randomUUID().toString());
        conn.addRequestProperty("AppVersion", AndroidUtil.getAppVersionName(activity));

        conn.addRequestProperty("UserId", UserLoginInfo.getInstances().getUserId());
        conn.addRequestProperty("ContactId", UserLoginInfo.getInstances().getContactId());
        conn.addRequestProperty("SOBId", UserLoginInfo.getInstances().getSobId());
        conn.setRequestProperty("Token", UserLoginInfo.getInstances().getToken());

        // The version string comes from BaseActivity.baseContext here, not from the activity
        // passed in as in getSyncHttpURLConnection.
        conn.addRequestProperty("VersionCode", BaseActivity.baseContext.getResources().getString(R.string.version_code));//版本号
        conn.addRequestProperty("DataVer", APPConstants.DATA_BASE_VER);

        conn.addRequestProperty("IsOpenMultiWarehouse", UserLoginInfo.getInstances().getIsOpenMultiWarehouse() + "");
        conn.addRequestProperty("IsCompressBackData", Boolean.toString(true));
        conn.setRequestProperty("content-type", "application/octet-stream");

        conn.addRequestProperty("DataType", "3");
        conn.addRequestProperty("FileName", UserLoginInfo.getInstances().getTempDbName());
        //日志中不输出Token
        Map<String, List<String>> logHeaders = new HashMap<>(conn.getRequestProperties());
        logHeaders.remove("Token");
        LogUtil.d("全量同步Http请求header为", logHeaders.toString());
        // getInputStream sends the request and waits for the reply; an HTTP error status throws
        // IOException here, which runSyncTask turns into the failure toast.
        InputStream in = conn.getInputStream();
        LogUtil.d("同步结束", String.format(Locale.getDefault(), "当前进度为%d", syncProgress));
        return in;
    }

    private JSONObject downloadSyncDbFile(InputStream inputStream, BaseActivity activity) throws Exception {
        // The whole reply is read into one string and must report success. Data.SqlLiteUrl is the
        // file to fetch and Data.DownDBFileName its name in the cache. The result holds FilePath,
        // the saved zip's path, and FileName, that name with ".zip" replaced by ".db", e.g. a.zip
        // gives a.db.
        JSONObject dbResult = new JSONObject(StringUtil.inputStream2String(inputStream));
        if (!dbResult.getBoolean(BusinessData.RP_IsSuccess)) {
            throw new Exception("同步失败");
        }

        JSONObject dbResultData = dbResult.getJSONObject("Data");
        String db_url = dbResultData.getString("SqlLiteUrl");
        String db_file_name = dbResultData.getString("DownDBFileName");
        LogUtil.d("db_url", db_url);
        File dir = new File(activity.getCachePath());
        if (!dir.exists()) {
            dir.mkdirs();
        }
        // The name is appended to getCachePath without a separator, so the startsWith check below
        // only passes when getCachePath ends with one.
        File targetFile = new File(activity.getCachePath() + db_file_name);
        // Canonical paths resolve ".." and links, so a server name such as ../x.db that lands
        // outside the cache directory is rejected before anything is written.
        if (!targetFile.getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator)) {
            throw new Exception("同步文件名无效");
        }

        OutputStream outputStream = null;
        InputStream urlInputStream = null;
        try {
            URL dbFileUrl = new URL(db_url);
            URLConnection conn = dbFileUrl.openConnection();
            conn.setConnectTimeout(5 * 60 * 1000);
            urlInputStream = conn.getInputStream();

            // An existing file with this name is truncated and overwritten by the
            // FileOutputStream.
            File dbFile = new File(activity.getCachePath() + db_file_name);
            if (!dbFile.exists())
                dbFile.createNewFile();

            outputStream = new FileOutputStream(dbFile);
            int len;
            // Copies in 10240-byte chunks until read returns -1 at the end of the stream.
            byte[] buf = new byte[1024 * 10];
            while ((len = urlInputStream.read(buf)) != -1) {
                outputStream.write(buf, 0, len);
            }
            outputStream.flush();
            JSONObject result = new JSONObject();
            result.put("FilePath", dbFile.getPath());
            db_file_name = db_file_name.replace(".zip", ".db");
            result.put("FileName", db_file_name);
            return result;
        } finally {
            // Runs on every exit, including a failed download; the file stream is closed before
            // the URL stream.
            if (outputStream != null)
                outputStream.close();

            if (urlInputStream != null)
                urlInputStream.close();
        }

    }

    /**
     * Unzips the archive into the cache path and copies file/ plus FileName over the local
     * database file. The open database is closed before the copy. initDB runs in finally, so a
     * database is reopened even if the copy throws. Then the new database's DownLoadTime is saved
     * as the last update time.
     */
    private void replaceLocalDb(JSONObject dbFileInfo, BaseActivity activity) throws IOException, JSONException {
        ZipManager.releaseZipToFile(dbFileInfo.getString("FilePath"), activity.getCachePath());
        DBHelper.db.close();

        String dbName = dbFileInfo.getString("FileName");
        String srcPath = activity.getCachePath() + "file/" + dbName;
        String localDbPath = DBHelper.getDbFilePath();
        try {
            FileUtil.copyFile(new File(srcPath), new File(localDbPath));
        } finally {
            DBHelper.initDB();
        }

        JSONObject dtJSONTime = DBHelper.queryJSONObject("select value from cp_sys_config_m where key = 'DownLoadTime'", null);
        if (dtJSONTime != null && dtJSONTime.has("Value")) {
            AndroidUtil.saveUpdateDBTime(dtJSONTime.getString("Value"));
        }
    }

    /**
     * Reports the last checkCanDownloadAllData answer; false until firstSync has had a successful
     * reply.
     */
    public boolean isCanDownloadAll() {
        return canDownloadAll;
    }

    public Observable<Integer> updateAndRemoveDB(BaseActivity activity) {
        // The global uploading flag is set when the Observable is built, not when it is
        // subscribed; the work runs on subscription, on whatever scheduler the caller picks.
        APPConstants.isUpLoadingOffLineData = true;
        return Observable.create((ObservableOnSubscribe<Integer>) e -> runOfflineSync(activity, e));
    }

    /**
     * Emits 1 at the start and 2 once the server reports success. Errors are ConnectException
     * NotConnectServer when the server is unreachable, CanNotUpdateDate for a failed reply or any
     * exception, and CanNotDeleteDBFile when local deletion fails.
     */
    private void runOfflineSync(BaseActivity activity, ObservableEmitter e) {
        e.onNext(1);
        // Unlike requestFullSyncData, an unreachable server here only clears the login-sync flag
        // and sends no re-login message.
        if (!CheckNetTask.canConnectServer()) {
            if (LoginActivity.isLoginSyc) {
                LoginActivity.isLoginSyc = false;
            }
            e.onError(new ConnectException("NotConnectServer"));
            return;
        }

        try {
            HttpURLConnection conn = getSyncHttpURLConnection(activity);
            // Must run before getInputStream: it adds the DataType and FileName headers and writes
            // the body, and getInputStream then sends the request.
            uploadLocalData(conn);

            InputStream dataInputStream = conn.getInputStream();
            String jsonString = StringUtil.inputStream2String(dataInputStream);
            JSONObject resultJSONObj = new JSONObject(jsonString);

            if (resultJSONObj.getBoolean(BusinessData.RP_IsSuccess)) {
                JSONObject resultData = resultJSONObj.getJSONObject("Data");
                // Only DataType "2" carries table rows; DataJson is itself a JSON string and is
                // parsed a second time. Other types go straight to deletion.
                if ("2".equals(resultData.getString("DataType"))) {
                    JSONObject dataJSON = new JSONObject(resultData.getString("DataJson"));
                    LogUtil.show("同步返回数据:", dataJSON.toString());
                    if (dataJSON.length() > 0) {
                        // tableInfo[0] is the table name, looked up in lower case in the response.
                        // tableInfo[1] is its id column.
                        for (String[] tableInfo : UpdateDBActivity.getTableInfoList()) {
                            String tableName = tableInfo[0].toLowerCase();
                            String idColumn = tableInfo[1];
                            if (dataJSON.has(tableName)) {
                                UpdateDBActivity.sysDataJSON(dataJSON.getJSONArray(tableName), tableName, idColumn);
                            }
                        }
                    }
                }
                e.onNext(2);  //进行下一步
                // The local files are deleted only after the server confirmed the upload and any
                // returned rows were applied; the 500 ms pause comes before completion.
                if (deleteLocalDbFiles()) {
                    Thread.sleep(500);
                    e.onComplete();
                } else {
                    e.onError(new Throwable("CanNotDeleteDBFile"));
                }

                return;
            }

            e.onError(new Throwable("CanNotUpdateDate"));
        } catch (Exception er) {
            // Every exception, including a JSONException from a malformed reply, becomes the same
            // CanNotUpdateDate error, and the original cause is dropped.
            e.onError(new Throwable("CanNotUpdateDate"));
        }
    }

    private boolean deleteLocalDbFiles() {
        // clearDB runs before the files are removed; the download record is cleared only when the
        // main file existed.
        DBHelper.clearDB();
        String localDbPath = DBHelper.getDbFilePath();
        boolean mainDbDeleted = false;
        File file = new File(localDbPath);
        if (file.exists() && file.isFile()) {
            mainDbDeleted = file.delete();
            AndroidUtil.clearDbDownloadRecord();
        }
        boolean journalDbDeleted = true;
        File journalFile = new File(localDbPath + "-journal");
        if (journalFile.exists() && journalFile.isFile()) {
            journalDbDeleted = journalFile.delete();
        }

        // True only when the main file existed and was deleted, and its "-journal" file, if
        // present, was deleted too. A missing journal file does not count as a failure.
        return mainDbDeleted && journalDbDeleted;
    }

    //向服务端写入zip或JsonString
    private void uploadLocalData(HttpURLConnection conn) throws IOException, JSONException {

        // Above Date_Up_Sql_Max_Line pending rows, the data is sent as a zipped temp database with
        // DataType "1". Otherwise it is a JSON array string with DataType "3", which is [] when
        // nothing is pending. Headers go first because they cannot be changed after
        // getOutputStream.
        int sqlCount = DBHelper.getOffLineDataCount();
        if (sqlCount > APPConstants.Date_Up_Sql_Max_Line) {
            String dbName = DBHelper.createUpTempDbFile();
            // Drops the last three characters, e.g. a 5-character "up.db" keeps substring(0, 2) =
            // "up"; that base and DBHelper.PATH go to createZipByFileNameContains.
            String dbBaseName = dbName.substring(0, (dbName.length() - 3));
            // The zip is named after the current epoch milliseconds in DBHelper.PATH.
            String fname = DBHelper.PATH + (new Date().getTime()) + ".zip";
            ZipManager.createZipByFileNameContains(DBHelper.PATH, dbBaseName, fname);
            File file = new File(fname);
            FileInputStream fin = new FileInputStream(file);
            try {

            byte[] buf = new byte[1024 * 10];

            conn.addRequestProperty("DataType", "1");
            conn.addRequestProperty("FileName", dbName);
            BufferedOutputStream writer = new BufferedOutputStream(conn.getOutputStream());
            int len;
            while ((len = fin.read(buf, 0, buf.length)) > 0) {
                writer.write(buf, 0, len);
            }

            writer.flush();
            } finally {
                // The zip and the temp database are deleted whether or not the upload succeeded.
                fin.close();
                FileUtil.delete(fname);
                FileUtil.delete(DBHelper.PATH + dbName);
            }
        } else {
            JSONArray jsonObjList = new JSONArray();
            if (sqlCount > 0) {
                jsonObjList = DBHelper.createUpTempDbJson();
            }

            conn.addRequestProperty("DataType", "3");
            conn.addRequestProperty("FileName", UserLoginInfo.getInstances().getTempDbName());
            BufferedOutputStream out = new BufferedOutputStream(conn.getOutputStream());
            // getBytes uses the platform default charset, which is UTF-8 on Android.
            out.write(jsonObjList.toString().getBytes(), 0, jsonObjList.toString().getBytes().length);
            out.flush();
        }

    }

    public void showOpenSyncDialog(BaseActivity activity) {
        // Accepting stores the preference as on and starts firstSync; declining stores it as off.
        // After either answer, hasOpenSyncRec returns true.
        activity.confirm("您是否需要开启离线同步？",
                "离线同步开启后，系统将同步数据（如商品、单据）至本地，方便您在网络环境不佳时，可使用 兼容模式 登录并进行开单及查询操作；但开启同步可能对手机性能产生一定影响。",
                "离线同步提醒", "开启离线同步", "暂不开启",
                (dialog, which) -> {
                    confirmOpenSyncAndSync(activity, dialog, which);
                }
                , (dialog, which) -> {
                    cancelOpenSync(activity, dialog, which);
                });
    }

    private void confirmOpenSyncAndSync(BaseActivity activity, DialogInterface dialog, int which) {
        setOpenSync(activity, true);
        firstSync(activity);
    }

    private static void cancelOpenSync(BaseActivity activity, DialogInterface dialog, int which) {
        // Declining shows the notification right away on INewFunction contexts; on the accept
        // path, firstSync's success branches and the select-count confirmation call it instead.
        setOpenSync(activity, false);
        if (activity instanceof INewFunction)
            ((INewFunction) activity).showNotification();
    }
}
