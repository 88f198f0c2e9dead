/*
 * Debug screen that uploads the local database files or log files to an OSS bucket and shows each
 * file's upload percentage. Every upload goes under the folder "debug/<date>/<sob id>/", which
 * onCreate builds once. A button lists the files in one directory and starts an asynchronous
 * upload for each one. The upload service reports progress through one of two main-thread
 * handlers, one per directory, and each report updates progressMap. After each report the handler
 * rebuilds the whole text list from fileNames.
 */
package com.obbedor.wise.seller.activity.setting;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.bean.UserLoginInfo;
import com.obbedor.app.core.common.APPConstants;
import com.obbedor.app.core.common.CommonUtil;
import com.obbedor.app.core.common.DateUtil;
import com.obbedor.app.core.common.FileUtil;
import com.obbedor.app.core.common.Log4jConfigure;
import com.obbedor.app.core.common.LogUtil;
import com.obbedor.app.core.db.DBHelper;
import com.obbedor.app.core.oss.OSSUtil;
import com.obbedor.app.core.oss.OssService;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UploadAllFileToOssForDebugActivity extends BaseActivity {
    /**
     * The file names from the most recent upload click; the handlers turn each one back into a
     * full path to look up its progress.
     */
    List<String> fileNames = null;
    /**
     * Keyed by full local path, with the last reported percentage as the value; both handlers
     * share this map.
     */
    Map<String,Integer> progressMap = new HashMap<String,Integer>();
    String ossFolder = "debug/";
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.upload_all_file_to_oss_for_debug);
        TitleBarView tbv = (TitleBarView)findViewById(R.id.titleBar);
        tbv.setTitle("上传本地数据包");
        tbv.setBtnLeftOnClickListener(v -> closePage(v));
        // The log upload button is shown only when log writing is enabled for the user or
        // LogUtil.isReal() is false.
        if(UserLoginInfo.getInstances().getIsWriteLog() || !LogUtil.isReal())
            findViewById(R.id.btnSyn_Log).setVisibility(View.VISIBLE);

        // Builds the remote folder once per screen, so every upload from this screen shares the
        // same prefix, for example "debug/<date>/<sob id>/a.db".
        ossFolder = ossFolder + DateUtil.parseLongToDateStr(System.currentTimeMillis()) + "/";
        ossFolder = ossFolder + UserLoginInfo.getInstances().getSobId() + "/";
        findViewById(R.id.btnSyn).setOnClickListener(v -> uploadDbFiles(v));
        findViewById(R.id.btnSyn_Log).setOnClickListener(v -> uploadLogFiles(v));
        Looper.myLooper();
        // A Handler built without a Looper binds to the creating thread, which here is the main
        // thread, so handleMessage can update the TextView directly.
        dbUploadHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                String filePathName = msg.getData().getString("LocalFilePath");
                int progress = msg.getData().getInt("progress");
                progressMap.put(filePathName,progress);
                LogUtil.d("MyHandler", filePathName + "  " + progress);
                String showText = "";
                // The whole text is rebuilt on every report. For example, a message with
                // LocalFilePath PATH+"a.db" and progress 40 shows "a.db 已上传40%", while files with
                // no report yet show 0%.
                if (CommonUtil.isCollectionNotEmpty(fileNames)) {
                    for (String fileName : fileNames) {
                        int fileProgress = 0;
                        String listedFilePath = DBHelper.PATH + fileName;
                        if (progressMap.containsKey(listedFilePath))
                            fileProgress = progressMap.get(listedFilePath);
                        showText += fileName + " 已上传" + fileProgress + "%" + "\n";
                    }
                }
                ((TextView) findViewById(R.id.txtFileNames)).setText(showText);
            }
        };

        logUploadHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                String filePathName = msg.getData().getString("LocalFilePath");
                int progress = msg.getData().getInt("progress");
                progressMap.put(filePathName,progress);
                LogUtil.d("MyHandler", filePathName + "  " + progress);
                String showText = "";
                if (CommonUtil.isCollectionNotEmpty(fileNames)) {
                    for (String fileName : fileNames) {
                        int fileProgress = 0;
                        // Same as the database handler, except that full paths are built from the
                        // log directory, so they match the paths sent in uploadLogFiles.
                        String listedFilePath = Log4jConfigure.Default_Log_Dir + fileName;
                        if (progressMap.containsKey(listedFilePath))
                            fileProgress = progressMap.get(listedFilePath);
                        showText += fileName + " 已上传" + fileProgress + "%" + "\n";
                    }
                }
                ((TextView) findViewById(R.id.txtFileNames)).setText(showText);
            }
        };
    }

    Handler dbUploadHandler;
    Handler logUploadHandler;

    private void closePage(View v){
        finish();
    }
    private void uploadDbFiles(View v){
        // Hides both buttons first, so each screen instance starts only one batch of uploads.
        showFileList();
        fileNames = FileUtil.GetFileNames(DBHelper.PATH, "db");
        OSSUtil ossUtil = new OSSUtil();
        // A new OSS service is created on every click, using the server address from resources
        // plus a fixed path, and the shared endpoint and bucket constants.
        OssService ossService = ossUtil.initOSS(baseContext.getResources().getString(R.string.http_oss_server)+ "/OSS/oss_server", baseContext, APPConstants.endpoint, APPConstants.bucket);
        if (CommonUtil.isCollectionNotEmpty(fileNames)) {
            for (String fileName : fileNames) {

                String filePathName = DBHelper.PATH + fileName;
                // The remote key is the folder prefix plus the bare name; the local full path is
                // passed as well and comes back in progress messages as LocalFilePath.
                ossService.asyncPutImage(ossFolder + fileName, filePathName, dbUploadHandler);
            }
        }else{
            ((TextView)findViewById(R.id.txtFileNames)).setText("没有发现文件");
        }
    }
    private void uploadLogFiles(View v){
        showFileList();
        // Log files are listed with their own helper and extension, but the upload steps match
        // uploadDbFiles apart from the handler.
        fileNames = FileUtil.GetFileNamesForLog(Log4jConfigure.Default_Log_Dir, "log");
        OSSUtil ossUtil = new OSSUtil();
        OssService ossService = ossUtil.initOSS(baseContext.getResources().getString(R.string.http_oss_server)+ "/OSS/oss_server", baseContext, APPConstants.endpoint, APPConstants.bucket);
        if (CommonUtil.isCollectionNotEmpty(fileNames)) {
            for (String fileName : fileNames) {

                String filePathName = Log4jConfigure.Default_Log_Dir + fileName;
                ossService.asyncPutImage(ossFolder + fileName, filePathName, logUploadHandler);
            }
        }else{
            ((TextView)findViewById(R.id.txtFileNames)).setText("没有发现文件");
        }
    }
    /**
     * Replaces both buttons with the scrollable progress list; neither button is shown again.
     */
    private void showFileList(){
        findViewById(R.id.btnSyn).setVisibility(View.GONE);
        findViewById(R.id.btnSyn_Log).setVisibility(View.GONE);
        findViewById(R.id.sv_file_list).setVisibility(View.VISIBLE);
    }
}
