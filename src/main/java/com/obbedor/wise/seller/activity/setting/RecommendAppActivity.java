/*
 * Shows a recommended-apps screen: onCreate sends two requests through SettingBusiness, one for
 * promotional activities and one for recommended apps, and the replies come back through handle(),
 * which tells them apart by action name. Activity replies fill a rotating BannerView with at most
 * five entries. App replies become one row each in a list, and a tap on a row's download button
 * records the click before it opens the download address or reports that the app is already
 * installed. bannerTimer is shared by startBannerRotation and onDestroy, so at most one rotation
 * timer runs, and none runs after the screen is destroyed.
 */
package com.obbedor.wise.seller.activity.setting;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.bean.BusinessData;
import com.obbedor.app.core.common.AndroidUtil;
import com.obbedor.app.core.common.BusiUtil;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.views.BannerView;
import com.obbedor.app.core.views.RecommendAppItemView;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.business.SettingBusiness;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RecommendAppActivity extends BaseActivity {

    /**
     * Created in loadData before any request is sent; its results are delivered asynchronously to
     * handle() rather than returned.
     */
    SettingBusiness settingBusiness = null;

    private BannerView bannerView = null;
    /**
     * Holds the only live rotation timer; it is replaced in startBannerRotation and cancelled and
     * cleared in onDestroy.
     */
    private Timer bannerTimer = null;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.recommend_app);
        loadData();
    }
    private void loadData(){
        settingBusiness = new SettingBusiness(this);
        TitleBarView titleBarView = findViewById(R.id.titleBar);
        titleBarView.setTitle("应用推荐");

        bannerView = findViewById(R.id.banner_view);

        // The same version name goes with both list requests, and downloadApp reads it again for
        // the click record.
        String appVersion = AndroidUtil.getAppVersionName(this);
        try {
            // Both requests are fired back to back, so the banner and the list may fill in either
            // order, depending on which reply reaches handle() first.
            settingBusiness.getActivityListData(appVersion);
            settingBusiness.getRecommendAppListData(appVersion);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Builds one RecommendAppItemView per JSON entry and appends it to the list container; a null
     * or empty array shows the no-data view instead.
     */
    private void showRecommendApps(JSONArray recommendApps){
        if(recommendApps != null && recommendApps.length() > 0){
            LinearLayout listView = (LinearLayout) findViewById(R.id.list_view);

            findViewById(R.id.no_data).setVisibility(View.GONE);
            findViewById(R.id.list_view_ll).setVisibility(View.VISIBLE);
            for(int i=0;i<recommendApps.length();i++){
                RecommendAppItemView recommendAppItemView = new RecommendAppItemView(this);

                try {
                    JSONObject recommendApp = recommendApps.getJSONObject(i);
                    recommendAppItemView.setAllData(recommendApp);

                    // Copied into final locals so each row's click lambda keeps its own entry's
                    // id, package and URL.
                    final String recommendAppId = BusiUtil.getValue(recommendApp,"RecAppId");
                    final String packageName = BusiUtil.getValue(recommendApp,"RecAppPackageName");
                    final String downloadUrl = BusiUtil.getValue(recommendApp,"RecAppUrl");
                    recommendAppItemView.setDownloadOnClickListener(v -> {
                        downloadApp(recommendAppId,packageName,downloadUrl,v);
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Only the first row hides its top divider, so the list does not start with a
                // line.
                if(i == 0){
                    recommendAppItemView.setTopLineVisibility(false);
                }

                listView.addView(recommendAppItemView);
            }
        }else{
            findViewById(R.id.no_data).setVisibility(View.VISIBLE);
            findViewById(R.id.list_view_ll).setVisibility(View.GONE);
        }
    }


    private void downloadApp(String recommendAppId,String packageName,String downloadUrl,View view){
        String appVersion = AndroidUtil.getAppVersionName(this);
        try {
            // The click is recorded before the install check, so it is logged even when the app
            // turns out to be installed already.
            settingBusiness.setRecommendAppClickRecord(appVersion,recommendAppId,"1");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if(isPackageInstalled(packageName)){
            AndroidUtil.showToastMessage(this,"该应用已安装，无需再下载",Toast.LENGTH_LONG);
        }else{
            // Hands the download address to any activity that handles ACTION_VIEW for that URI,
            // normally a browser.
            Uri uri = Uri.parse(downloadUrl);
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
        }
    }

    /**
     * Cancels any earlier timer first, so repeated activity replies do not stack rotations; the
     * new timer fires at once and then every 5000 ms.
     */
    private void startBannerRotation() {
        if (bannerTimer != null) {
            bannerTimer.cancel();
        }
        bannerTimer = new Timer();
        bannerTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // TimerTask runs on the Timer's own background thread, so the view change is
                // posted to the UI thread.
                runOnUiThread(() -> {
                    showNext(); // 显示下一个banner项
                });
            }
        }, 0, 5000);
    }

    private void showNext() {
        bannerView.setNowSelect();
    }

    @Override
    public void onDestroy() {
        if (bannerTimer != null) {
            bannerTimer.cancel();
            bannerTimer = null;
        }
        super.onDestroy();
    }

    /**
     * Replies that are not BusinessData are ignored. A missing success flag, or a missing Data
     * array, throws a JSONException that is caught and printed, and the screen stays unchanged.
     */
    @Override
    public void handle(Object obj, MessageType mType) {
        try {
            if (obj instanceof BusinessData) {
                BusinessData busiData = (BusinessData) obj;
                JSONObject jsonData = busiData.getData();
                if (busiData.getData().getBoolean(BusinessData.RP_IsSuccess)) {
                    if ("SystemConfig.GetRecommendAppList".equals(busiData.getActionName())) {
                        if(jsonData.has(BusinessData.PARAM_DATA)){
                            showRecommendApps(jsonData.getJSONObject(BusinessData.PARAM_DATA).getJSONArray("Data"));
                        }else{
                            findViewById(R.id.no_data).setVisibility(View.VISIBLE);
                            findViewById(R.id.list_view_ll).setVisibility(View.GONE);
                        }
                    }else if("SystemConfig.GetActivityList".equals(busiData.getActionName())){
                        if (jsonData.has(BusinessData.PARAM_DATA)){
                            JSONArray array = jsonData.getJSONObject(BusinessData.PARAM_DATA).getJSONArray("Data");
                            if(array != null && array.length()>0){
                                //只显示前5个
                                JSONArray arraySub = new JSONArray();
                                // Keeps only the first five entries: with 8 entries, indices 0 to
                                // 4 are copied into arraySub. With 5 or fewer, the original array
                                // is used as is.
                                if(array.length()>5){
                                    for (int i=0;i<5;i++){
                                        arraySub.put(array.getJSONObject(i));
                                    }
                                    array = arraySub;
                                }
                                bannerView.setVisibility(View.VISIBLE);
                                bannerView.setData(array);
                                startBannerRotation();
                            }
                        }
                    }
                }else{
                    // Failed click records and failed activity lists are silently ignored; any
                    // other failure, including the app list, shows the server's message in a
                    // dialog.
                    if("SystemConfig.RecommendAppClickRecord".equals(busiData.getActionName()) || "SystemConfig.GetActivityList".equals(busiData.getActionName())){
                        //暂时不做任何处理
                    }else{
                        sendMessageToActivity(busiData.getData().getString(BusinessData.RP_Message), MessageType.SHOW_DIALOG);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * getPackageInfo throws NameNotFoundException for a package that is not installed, so reaching
     * the next line means the package is installed.
     */
    private boolean isPackageInstalled(String packageName) {
        PackageManager pm = getPackageManager();
        boolean installed = false;
        try {
            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }
        return installed;
    }
}
