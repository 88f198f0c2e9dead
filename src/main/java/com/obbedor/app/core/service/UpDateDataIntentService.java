/*
 * Runs one offline-data upload pass per intent on the worker thread, guarded by shared static
 * flags, and resets those flags when it finishes.
 */
package com.obbedor.app.core.service;

import android.app.IntentService;
import android.content.Intent;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.common.APPConstants;
import com.obbedor.app.core.common.AndroidUtil;
import com.obbedor.app.core.common.LogUtil;
import com.obbedor.app.core.db.DBHelper;
import com.obbedor.wise.seller.activity.login.LoginActivity;
import com.obbedor.wise.seller.activity.setting.UpdateDBActivity;
import com.obbedor.wise.seller.activity.sync.SynchronyUtil;

public class UpDateDataIntentService extends IntentService {

	public UpDateDataIntentService() {
		super("UpDateDataIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		try{

			if(!SynchronyUtil.isOpenSync(BaseActivity.baseAct)){
				return;
			}

			LogUtil.i("onHandleIntent start "+DBHelper.hasOffLineData+" "+APPConstants.isUpLoadingOffLineData);

			// Uploads when offline data is flagged, no upload is in progress and the current
			// database version exists. It also uploads whenever SynchronyUtil allows a full
			// download, whatever the other flags say.
			if((DBHelper.hasOffLineData && !APPConstants.isUpLoadingOffLineData && AndroidUtil.getNowVersionDBIsExist()) || SynchronyUtil.getInstance().isCanDownloadAll()){
				try{
					LogUtil.i("onHandleIntent run");
					// Cleared before uploading, so the pending flag is consumed even if the upload
					// fails.
					DBHelper.hasOffLineData = false;

					// Checked again because the full-download path can get here while an upload is
					// marked as running. The flag is set before UploadTask so other readers see an
					// upload in progress.
					if (!APPConstants.isUpLoadingOffLineData) {
						APPConstants.isUpLoadingOffLineData = true;
						UpdateDBActivity.UploadTask();
						LogUtil.i("onHandleIntent end");
					}

				}catch (Exception e){
					LogUtil.i("onHandleIntent Exception");
					APPConstants.isUpLoadingOffLineData = false;
					APPConstants.isRealTimeSycData = false;
					LoginActivity.isLoginSyc = false;
					e.printStackTrace();
				}finally {
					// Resets the upload, real-time sync and login-sync flags whatever the outcome,
					// the same as the else branch does when nothing runs.
					LogUtil.i("onHandleIntent finally");
					LoginActivity.isLoginSyc = false;
					APPConstants.isUpLoadingOffLineData = false;
					APPConstants.isRealTimeSycData = false;
				}
			}else{
				LoginActivity.isLoginSyc = false;
				APPConstants.isUpLoadingOffLineData = false;
				APPConstants.isRealTimeSycData = false;
			}

		}catch (Exception e){
			e.printStackTrace();
		}
	}

}
