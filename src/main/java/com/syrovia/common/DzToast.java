/*
 * Keeps at most one toast on screen. Every show first hides the current toast, then records the
 * new toast and its optional tag in static fields guarded by the DzToast class lock. A
 * ToastMonitor posted to the main handler polls the toast: it clears that state once the toast has
 * been seen and then disappears, and force-cancels it after a time limit. A hide with a tag leaves
 * toasts shown under other tags alone, and cancel calls run on the main thread.
 */
package com.syrovia.common;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.os.Looper;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

import com.syrovia.view.DzContext;
import com.syrovia.view.DzHandler;
import com.syrovia.view.DzView;
import com.growingio.android.sdk.agent.VdsAgent;

/** 状态信息 */
@SuppressWarnings({"UnusedDeclaration", "SameParameterValue"})
@SuppressLint("ShowToast")
public class DzToast {
    public static final DzLog Log = DzLog.getLog("DzCommon");
    //---------------------------------------------------------------------------------------
    //【工具】
    protected static Toast currentToast = null;
    // Tag shown with the current toast; hide compares it by identity.
    protected static Object currentTag = null;

    /** 显示自定义的Toast */
    public static Toast show(Toast toast) {
        return show(toast, null);
    }

    /** 显示Toast资源串 */
    public static Toast show(int resId) {
        return show(DzContext.getApplicationContext(), resId);
    }

    /** 显示Toast资源串 */
    public static Toast show(int resId, int duration) {
        return show(DzContext.getApplicationContext(), resId, duration);
    }

    /** 显示Toast内容 */
    public static Toast show(CharSequence s) {
        return show(DzContext.getApplicationContext(), s);
    }

    /** 显示Toast内容 */
    public static Toast show(CharSequence s, int duration) {
        return show(DzContext.getApplicationContext(), s, duration);
    }

    /** 显示Toast资源串 */
    public static Toast show(Context context, int resId) {
        return show(context, resId, Toast.LENGTH_SHORT, null);
    }

    /** 显示Toast资源串 */
    public static Toast show(Context context, int resId, int duration) {
        return show(context, resId, duration, null);
    }

    /** 显示Toast资源串 */
    public static Toast show(Context context, int resId, int duration, Object tag) {
        try {
            // Only a missing resource is caught, logged and turned into null; other exceptions
            // propagate.
            return show(context, context.getResources().getString(resId), duration, tag);
        } catch (Resources.NotFoundException e) {
            Log.e("", "DzToast.show(.., %d) failed for %s", resId, e.toString());
        }

        return null;
    }

    /** 显示Toast内容 */
    public static Toast show(Context context, CharSequence s) {
        return show(context, s, Toast.LENGTH_SHORT);
    }

    /** 显示Toast内容 */
    public static Toast show(Context context, CharSequence s, int duration) {
        return show(context, s, duration, null);
    }

    /** 显示Toast内容 */
    public static Toast show(final Toast toast, Object tag) {
        if (toast == null)
            return null;

        synchronized (DzToast.class) {
            // Clears the previous toast before the new one becomes current. The class lock is
            // reentrant, so calling hide while holding it is allowed.
            hide(null);
            currentToast = toast;
            currentTag = tag;

            // Centers the message in the first TextView found in the toast's view.
            TextView v = DzView.findChildOrMe(toast.getView(), TextView.class);
            if (v != null) {
                v.setGravity(Gravity.CENTER);
            }

            if (!(toast instanceof Toast)) {
                toast.show();
            } else {
                VdsAgent.showToast(toast);
            }

            // The first check runs one second after showing; each later check follows 200 ms after
            // the previous one.
            DzHandler.getMainHandler().postDelayed(new ToastMonitor(toast), 1000);
        }

        return toast;
    }

    /** 显示Toast内容 */
    public static Toast show(Context context, CharSequence s, int duration, Object tag) {
        return show(Toast.makeText(context, s, duration), tag);
    }

    /** 隐藏Toast */
    public static boolean hide() {
        return hide(null);
    }

    /** 隐藏Toast */
    public static boolean hide(Object tag) {
        final Toast toast;

        synchronized (DzToast.class) {
            if (currentToast == null) return false;
            // Tags are matched by identity (!=), not equals. A null tag matches whatever toast is
            // current.
            if (tag != null && tag != currentTag) return false;

            toast = currentToast;
            currentToast = null;
            currentTag = null;
        }

        // State is cleared under the lock, but cancel runs outside it, either directly on the main
        // thread or posted there.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            toast.cancel();
        } else {
            DzHandler.getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    toast.cancel();
                }
            });
        }

        return true;
    }

    public static void cancel() {
        hide();
    }
    //---------------------------------------------------------------------------------------
    //【内部】

    /** 定期检查Toast是否已隐藏，超时后强制取消 */
    static class ToastMonitor implements Runnable {
        final Toast toast;
        /**
         * Set once the view has been seen visible, so a toast that has not appeared yet is not
         * mistaken for a hidden one.
         */
        boolean wasShown = false;
        int checkCount = 0;

        public ToastMonitor(Toast toast) {
            this.toast = toast;
        }

        @Override
        public void run() {
            synchronized (DzToast.class) {
                // A toast that has been replaced, or that has no view, is cancelled and polling
                // stops. The shared state is left alone, since it may now belong to a newer toast.
                if (toast != currentToast || toast.getView() == null) {
                    toast.cancel();
                    return;
                }

                boolean isShown = toast.getView().isShown();
                ++checkCount;

                // After 50 checks, about 1 s + 50 × 200 ms = 11 s after showing, the toast is
                // cancelled and the state cleared.
                if (checkCount > 50) {
                    toast.cancel();
                    currentToast = null;
                    currentTag = null;
                    Log.w("Toast checking timeout.");
                    return;
                }

                // A toast that was visible on an earlier check and is gone now has ended on its
                // own, so only the state is reset.
                if (wasShown && !isShown) {
                    currentToast = null;
                    currentTag = null;
                    Log.v("Toast is hided.");
                    return;
                }

                wasShown = isShown;
            }

            // Posts itself again for the next check, outside the lock.
            DzHandler.getMainHandler().postDelayed(this, 200);
        }
    }
}
