/*
 * Sends JSON POST requests to the server root plus a message code through one shared OkHttp
 * client, and hands the parsed reply to a ResultCallBack. getInstance builds the single engine
 * lazily. post first adds the login and client fields from addCommonParams to the caller's JSON,
 * then shows the activity progress bar and enqueues the call. OkHttp answers on a background
 * thread, so the failure path and the response path both close the progress bar and then post to
 * the handler, which runs the callback on the thread that created the engine. A random tag links
 * each logged request line to its logged reply.
 */
package com.obbedor.app.core.common.net;

import android.content.Context;
import android.os.Handler;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.bean.UserLoginInfo;
import com.obbedor.app.core.common.APPConstants;
import com.obbedor.app.core.common.AndroidUtil;
import com.obbedor.app.core.common.BusiUtil;
import com.obbedor.app.core.common.LogUtil;
import com.obbedor.app.core.common.MessageType;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class OkHttpEngine {
    /**
     * Content type for every request body; the JSON text is sent as UTF-8.
     */
    public static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    /**
     * Lazily created engine shared by all callers, set once by getInstance.
     */
    private static OkHttpEngine instance;

    private OkHttpClient client;

    /**
     * The constructor creates this handler, so it is bound to the Looper of the thread that first
     * called getInstance, and every callback is delivered on that thread.
     */
    private Handler handler;

    /**
     * Only the first call uses the context; later calls return the existing engine and ignore
     * their argument. The second null check inside the lock stops two threads that both saw null
     * from each building an engine.
     */
    public static OkHttpEngine getInstance(Context context) {
        if (instance == null) {
            synchronized(OkHttpEngine.class){
                if (instance == null) {
                    instance = new OkHttpEngine(context);
                }
            }
        }
        return instance;
    }

    /**
     * Private, so instances come only from getInstance. new Handler() needs the calling thread to
     * have a Looper, so the first getInstance must run on such a thread, normally the main thread.
     */
    private OkHttpEngine(Context context) {
        context.getExternalCacheDir();
        // 设置超时
        client = new OkHttpClient();
        // A connect that takes longer than 15 seconds, or a write or read that stalls longer than
        // 20 seconds, fails the call and ends in onFailure.
        client.setConnectTimeout(15, TimeUnit.SECONDS);
        client.setWriteTimeout(20, TimeUnit.SECONDS);
        client.setReadTimeout(20, TimeUnit.SECONDS);
        handler = new Handler();
    }

    /**
     * 请求数据
     * @param msgCode
     * @param sendJsonData
     * @param callBack
     */
    public void post(String msgCode, JSONObject sendJsonData, ResultCallBack callBack) {
        // If addCommonParams throws JSONException, control jumps to the outer catch before the
        // progress bar is shown or the request is sent, so the callback never fires.
        try {
            String url = APPConstants.WEB_ROOT + msgCode;
            // Changes the caller's object: the common fields are put into sendJsonData itself and
            // replace any keys with the same name.
            addCommonParams(sendJsonData);
            // Random tag printed on the request log lines and the response log line, so the two
            // can be matched when several calls overlap.
            final String tokenStr = UUID.randomUUID() + "";

            LogUtil.d("TAG", "tokenStr = " + tokenStr + "：url:" + url);
            LogUtil.show("TAG", "tokenStr = " + tokenStr + "：rqStr:" + sendJsonData.toString());

            final ResultCallBack finalCallBack = callBack;
            // Shown before the call is enqueued; onFailure and onResponse each send
            // CLOSE_PROGRESS_BAR, so either outcome closes it.
            BaseActivity.baseAct.sendMessageToActivity("正在请求服务器，请稍候...", MessageType.SHOW_PROGRESS_BAR);
            // 创建一个RequestBody
            RequestBody body = RequestBody.create(JSON, sendJsonData.toString());
            Request request = new Request.Builder()
                    .url(url)
                    .post(body)
                    .build();
            // 调用call的enqueue()方法
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Request request, IOException e) {
                    // On network failure the progress bar closes and the callback gets onError
                    // with an empty object on the handler's thread.
                    BaseActivity.baseAct.sendMessageToActivity("请求发生了异常", MessageType.CLOSE_PROGRESS_BAR);
                    e.printStackTrace();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                finalCallBack.onError(new JSONObject());
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }

                @Override
                public void onResponse(final Response response) throws IOException {
                    // 处理回调
                    BaseActivity.baseAct.sendMessageToActivity("接收到了服务器请求", MessageType.CLOSE_PROGRESS_BAR);
                    // The body is read into a string here, on the OkHttp worker thread, so the
                    // posted Runnable only parses text and does no network reads; string()
                    // consumes the body and can itself throw IOException.
                    final String responseText = response.body().string();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Only status 200 reaches the callback. Any other code shows an
                                // alert with that number. For example, 500 shows the alert, and
                                // neither onSuccess nor onError runs.
                                if (response.code() == 200) {
                                    // 在这里对UI进行操作
                                    JSONObject json =
                                            new JSONObject(responseText);

                                    LogUtil.show("TAG", "tokenStr = " + tokenStr + "：rpStr:" + json.toString());
                                    // The server's IsSuccess flag picks the route. If the flag is
                                    // absent or the text is not valid JSON, the JSONException is
                                    // caught below and no callback is called.
                                    if (json.getBoolean("IsSuccess")) {
                                        finalCallBack.onSuccess(json);
                                    } else {
                                        finalCallBack.onError(json);
                                    }
                                } else {
                                    BaseActivity.baseAct.alert("HTTP 错误，代码为：" + response.code());
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 增加公共参数
     * @param sendJsonData
     */
    private void addCommonParams(JSONObject sendJsonData) throws JSONException {
        sendJsonData.put("ContactId", UserLoginInfo.getInstances().getContactId());
        sendJsonData.put("SOBId", UserLoginInfo.getInstances().getSobId());
        sendJsonData.put("LoginUserBranchId", UserLoginInfo.getInstances().getBranchId());
        sendJsonData.put("LoginClientType", 3);
        sendJsonData.put("LoginUserId",  UserLoginInfo.getInstances().getUserId());
        sendJsonData.put("LoginUserName",  UserLoginInfo.getInstances().getUserName());
        sendJsonData.put("LoginClientIP",  APPConstants.ip);
        sendJsonData.put("LoginClientIPAddress", APPConstants.ipAddress);
        sendJsonData.put("LoginClientName", AndroidUtil.getPhoneMode());
        sendJsonData.put("AppId", BusiUtil.getAppId());
        sendJsonData.put("AppVersion", AndroidUtil.getProgramVersionName(BaseActivity.baseAct));
        sendJsonData.put("ChannelName", AndroidUtil.getChannelName(BaseActivity.baseAct));

        // ProductVersion is the product type unchanged when the type is 51, and the type plus one
        // otherwise. Type 1 sends 2 and also adds LoginIsSysBranch; type 2 sends 3 without it.
        if(BusiUtil.getProductType()==51){
            sendJsonData.put("ProductVersion",BusiUtil.getProductType());
        }else{
            sendJsonData.put("ProductVersion", BusiUtil.getProductType() + 1);
            if(1 == BusiUtil.getProductType())
                sendJsonData.put("LoginIsSysBranch", UserLoginInfo.getInstances().getIsSysBranch());
        }
    }

}
