// Stand-in for the GrowingIO tracking agent com.growingio.android.sdk.agent.VdsAgent (the SDK is not
// served by any registry). Its hooks track nothing; only the calls that take the place of a show
// (or of setting a WebChromeClient) do that one thing.
package com.growingio.android.sdk.agent;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.PopupMenu;
import android.widget.PopupWindow;
import android.widget.Toast;

/**
 * Tracking hooks woven into the app's listeners and show calls.
 * <p>
 * Callers use two shapes. Either the show is made first and the agent is then asked, through
 * {@link #isRightClass}, whether to record it ("x.show(); if (isRightClass(..)) showDialog(x);");
 * or the agent call stands in place of the show ("if (!(x instanceof Dialog)) x.show(); else
 * showDialog(x);", or a lone showDialog(x)). This agent records nothing, so isRightClass answers
 * false and the show* methods show the thing passed, a dialog only when it is not showing already,
 * so that every dialog, toast or popup is shown exactly once.
 */
public class VdsAgent {

    private VdsAgent() {
    }

    /**
     * Whether the agent tracks calls of the given method on this class. Nothing is tracked here.
     */
    public static boolean isRightClass(String className, String methodName, String methodDesc,
            String targetClass) {
        return false;
    }

    public static void onClick(Object listener, View view) {
    }

    public static void onClick(Object listener, DialogInterface dialog, int which) {
    }

    public static void onItemClick(Object listener, AdapterView<?> parent, View view, int position,
            long id) {
    }

    public static void onFocusChange(Object listener, View view, boolean hasFocus) {
    }

    /** Shows the dialog unless an earlier show() of the same call site already did. */
    public static void showDialog(Dialog dialog) {
        if (!dialog.isShowing()) {
            dialog.show();
        }
    }

    public static void showToast(Toast toast) {
        toast.show();
    }

    public static void showPopupMenu(PopupMenu popupMenu) {
        popupMenu.show();
    }

    /** PopupWindow itself ignores a second showAtLocation while it is showing. */
    public static void showAtLocation(PopupWindow window, View parent, int gravity, int x, int y) {
        window.showAtLocation(parent, gravity, x, y);
    }

    /** Stands in for webView.setWebChromeClient(client). */
    public static void setWebChromeClient(WebView webView, WebChromeClient client) {
        webView.setWebChromeClient(client);
    }

    /** Records a page load that the caller has already made. */
    public static void loadUrl(View webView, String url) {
    }

    /** Records a data load that the caller has already made. */
    public static void loadDataWithBaseURL(View webView, String baseUrl, String data, String mimeType,
            String encoding, String historyUrl) {
    }
}
