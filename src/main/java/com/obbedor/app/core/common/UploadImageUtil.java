/*
 * Lets an activity pick a gallery image or take a camera photo, then checks, decodes, re-encodes
 * as Base64 JPEG and uploads it, downloads the returned image URL into a local cache and reports
 * the URL and a display name to a callback. startPhotoActivity or startCameraActivity launches
 * with the stored request code, and the host activity must forward its onActivityResult here so
 * that the same code is matched. The upload reply stores imageUrl, and a worker thread then queues
 * the download and posts notifyLoaded to the UI thread. imageUrl and imageName are instance fields
 * shared across these steps, so they hold only the latest pick.
 */
package com.obbedor.app.core.common;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.PermissionChecker;
import android.util.Base64;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.bean.BusinessData;
import com.obbedor.app.core.common.net.AsyncRequestUtil;
import com.obbedor.app.core.security.MD5;
import com.obbedor.wise.seller.R;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import okio.BufferedSource;
import okio.Okio;
import okio.Sink;

import org.json.JSONException;
import org.json.JSONObject;

public class UploadImageUtil {
    private BaseActivity activity;
    private int requestCode;
    private String imageUrl;
    private String imageName;

    public UploadImageUtil(BaseActivity activity, int requestCode) {
        this.activity = activity;
        this.requestCode = requestCode;
    }

    /**
     * Compresses at JPEG quality 70 and encodes with Base64.DEFAULT, which wraps the output into
     * lines and ends it with a newline.
     */
    public static String getBitmapStrBase64(Bitmap bitmap) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 70, stream);

        return Base64.encodeToString(stream.toByteArray(), Base64.DEFAULT);
    }

    /**
     * MIME filter matching any image subtype, so the picker offers every image format.
     */
    public static final String IMAGE_UNSPECIFIED = "image/*";

    /**
     * 从图库选择照片
     */
    public void startPhotoActivity() {
        Intent intent = new Intent(Intent.ACTION_PICK, null);
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                IMAGE_UNSPECIFIED);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * 打开摄像头拍照
     */
    public void startCameraActivity() {
        // On API 23 and later the camera permission is only checked, not requested; without it an
        // alert is shown and nothing is launched.
        if (Build.VERSION.SDK_INT >= 23) {
            int cameraPermission = PermissionChecker.checkSelfPermission(activity, Manifest.permission.CAMERA);
            if (cameraPermission != PermissionChecker.PERMISSION_GRANTED) {
                activity.alert(activity.getString(R.string.camera_user_error));
                return;
            }
        }
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The camera writes the full-size photo to temp.jpg on external storage, and
        // onActivityResult reads it back from the same path, so the two paths must stay in step.
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                Uri.fromFile(new File(Environment.getExternalStorageDirectory(),
                        "/temp.jpg")));
        activity.startActivityForResult(cameraIntent, requestCode);
    }

    public void onActivityResult(int requestCode, int resultCode,
                                 Intent intent, GetUrlCallBack callBack) {
        // A gallery pick returns a data Uri and takes the first branch whatever resultCode is; a
        // camera capture with EXTRA_OUTPUT returns no data, so only RESULT_OK selects the temp
        // file.
        if (requestCode == this.requestCode) {
            Uri photoUri = null;
            if (intent != null && intent.getData() != null) {
                if (intent.getData() == null)
                    return;
                // Content URIs are turned into file URIs so the extension check and File-based
                // size check below can work on a real path.
                if (intent.getData().toString().startsWith("content://")) {
                    photoUri = Uri.fromFile(new File(BusiUtil.getFilePathFromContentUri(
                            intent.getData(), activity.getContentResolver())));
                } else
                    photoUri = intent.getData();

                imageName = BusiUtil.getImgName(photoUri.toString());
            } else if (resultCode == Activity.RESULT_OK) {
                photoUri = Uri.fromFile(new File(Environment
                        .getExternalStorageDirectory() + "/temp.jpg"));
                // Camera shots have no file name, so one is built as a prefix plus a
                // yyyyMMddHHmmss timestamp plus ".jpg".
                imageName = "图片"
                        + new SimpleDateFormat("yyyyMMddHHmmss", Locale.CHINA)
                        .format(new Date(System.currentTimeMillis())) + ".jpg";
            }

            if (photoUri == null)
                return;

            // The test is a substring match on the whole URI string with fixed case variants, so
            // ".Jpg" is rejected while a path such as "/a.jpg.tmp" passes.
            if (!photoUri.toString().contains(".jpg")
                    && !photoUri.toString().contains(".JPG")
                    && !photoUri.toString().contains(".jpeg")
                    && !photoUri.toString().contains(".JPEG")
                    && !photoUri.toString().contains(".png")
                    && !photoUri.toString().contains(".PNG")) {
                AndroidUtil.showToast(activity.getResources().getString(
                        R.string.picture_format_error));
                return;
            }

            try {
                // Files over 6291456 bytes are refused; File.length returns 0 for a missing file,
                // so a path that cannot be found passes this check.
                if (new File(photoUri.getPath()).length() > 6291456) {
                    AndroidUtil.showToast(activity.getResources().getString(
                            R.string.picture_too_larger));
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            Bitmap bitmap = decodeBitmap(photoUri);
            if (bitmap == null)
                return;

            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 75, stream);
            // The uploaded data comes from a fresh quality-70 compression inside
            // getBitmapStrBase64.
            String strImgBase64 = getBitmapStrBase64(bitmap);

            JSONObject params = buildImageParams(strImgBase64);
            // The server call is named by the relative path "Common/UploadImage"; the reply is
            // handled in handleUploadResult.
            AsyncRequestUtil.getInstance().request(result -> handleUploadResult(callBack, result), params, "Common/UploadImage");
        }
    }

    /**
     * Reads data.ImageUrl from the reply; a missing key throws JSONException and nothing is
     * downloaded or reported.
     */
    private void handleUploadResult(GetUrlCallBack callBack, JSONObject result) throws JSONException {
        JSONObject data = result.getJSONObject(BusinessData.PARAM_DATA);
        imageUrl = data.getString("ImageUrl");
        new Thread(() -> downloadImage(callBack)).start();
    }

    /**
     * The cache directory is created first, then the download is queued on OkHttp and the callback
     * is posted straight after queuing, so it can run before the file is written.
     */
    private void downloadImage(GetUrlCallBack callBack) {
        try {
            String path = FileUtil.getProductPhotoCachePath();
            AsyncImageLoader.newDir(path);
            try {
                final Request request =
                        new Request.Builder().url(imageUrl).build();
                OkHttpClient client = new OkHttpClient();
                // The file name is the MD5 of the URL, so the same URL always maps to the same
                // cache file and a new download replaces it.
                String filePath = FileUtil.getProductPhotoCachePath() + MD5.md5(imageUrl) + ".jpg";
                //异步请求
                client.newCall(request).enqueue(new Callback() {
                    @Override
                    public void onFailure(Request request, IOException e) {

                    }

                    @Override
                    public void onResponse(Response response) throws IOException {
                        File outFile = new File(filePath);
                        //将响应数据输出到文件
                        try (BufferedSource source = response.body().source();
                             Sink sink = Okio.sink(outFile)) {
                            source.readAll(sink);
                        }
                    }
                });

            } catch (Exception e) {
                e.printStackTrace();
            }
            activity.runOnUiThread(() -> notifyLoaded(callBack));

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void notifyLoaded(GetUrlCallBack callBack) {
        callBack.onLoad(imageUrl, imageName);
    }

    /**
     * If the put fails, the error is logged and an empty object is still returned and sent.
     */
    private JSONObject buildImageParams(String strImgBase64) {
        JSONObject params = new JSONObject();
        try {
            params.put("StrImgBase64", strImgBase64);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return params;
    }

    /**
     * Receives the uploaded image's server URL and the name chosen in onActivityResult.
     */
    public interface GetUrlCallBack {
        void onLoad(String photoUrl, String photoName);
    }

    /**
     * 以最省内存的方式读取本地资源的图片（RGB_565）
     */
    private Bitmap decodeBitmap(Uri photoUri) {
        // RGB_565 stores 2 bytes per pixel instead of 4, so a 4000x3000 photo needs about 24 MB
        // rather than 48 MB; null is returned when the stream cannot be opened or decoded, and the
        // caller then stops.
        ContentResolver cr = activity.getContentResolver();
        try {

            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inPreferredConfig = Bitmap.Config.RGB_565;
            try (InputStream is = cr.openInputStream(photoUri)) {
                return BitmapFactory.decodeStream(is, null, opts);
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

}
