package com.obbedor.wise.seller.h5;

import android.content.Intent;
import android.net.Uri;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.common.APPConstants;
import com.obbedor.wise.seller.R;

/**
 * Opens outside pages in the browser from the current screen (BaseActivity.baseAct).
 */
public class PageUtils {

    /** The download page of the new program (after an account update). */
    public static void toDownloadQSM() {
        openInBrowser(R.string.shell_download_qsm_page_path);
    }

    /** The online customer-service page. */
    public static void toOnlineAsk() {
        openInBrowser(R.string.shell_online_ask_page_path);
    }

    private static void openInBrowser(int pathRes) {
        BaseActivity act = BaseActivity.baseAct;
        if (act == null)
            return;
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(APPConstants.WEB_ROOT + act.getString(pathRes)));
        act.startActivity(intent);
    }
}
