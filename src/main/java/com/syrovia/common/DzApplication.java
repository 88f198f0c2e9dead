/*
 * Keeps process-wide state in static members: the Application instance, a set of bit flags, the
 * current visibility and the last active activity. Changes to the flags, the visibility and the
 * active activity are announced through the shared GlobalIntent broadcaster, using the WhatGI_
 * codes. The Application is captured by the constructor, or, when that has not run, by calling
 * ActivityThread.currentApplication through reflection. onCreate schedules a first visibility
 * check and registers screen and lifecycle listeners. Each listener event calls refreshVisibility,
 * which merges bursts of requests into one delayed main-handler task that recomputes the
 * visibility and the active activity.
 */
package com.syrovia.common;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.PowerManager;
import android.text.TextUtils;

import com.syrovia.printer.R;
import com.syrovia.view.DzHandler;
import com.syrovia.view.DzResource;
import com.syrovia.view.DzWindow;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.List;

import javax.security.auth.x500.X500Principal;

@SuppressLint("NewApi")
public class DzApplication extends android.app.Application {
    public static final DzLog Log = DzLog.getLog("DzApplication");

    /**
     * Codes passed as the first argument of GlobalIntent.sendBroadcast: FlagsChanged carries the
     * newly set bits and then the newly cleared bits, VisibilityChanged carries the new
     * Visibility, and ActActivityChanged carries the new active Activity.
     */
    public static final int WhatGI_FlagsChanged = 1;
    public static final int WhatGI_VisibilityChanged = 2;
    public static final int WhatGI_ActActivityChanged = 3;

    // 全局事件发送管理器
    public static final ProcessIntent GlobalIntent = new ProcessIntent();

    /**
     * refreshVisibility gives Hidden only for a background process; otherwise any screen state
     * other than Visible, including a screen that is off, is stored as Locked.
     */
    public static enum Visibility {
        Hidden,      // 应用不可见，通常表示应用在后台，没有激活的界面
        Visible,     // 当前是可见的
        Locked,      // 当前是锁住的
    }

    /**
     * Changed only inside the synchronized setFlag and resetFlag; volatile lets unsynchronized
     * reads see the latest value.
     */
    protected volatile static int flags = 0;
    /**
     * Starts as Visible and is overwritten only by the task that refreshVisibility posts to the
     * main handler.
     */
    protected static Visibility visibility = Visibility.Visible;

    /**
     * Returns the cached instance when it is set. Otherwise it looks up the hidden static
     * ActivityThread.currentApplication through DzClass.getMethod, invokes it and caches the
     * result. Any failure is logged and null is returned, so callers of this method and of
     * getContext must handle null.
     */
    public static Application getApplication() {
        if (application == null) {
            try {
                Method method = DzClass.getMethod(Class.forName("android.app.ActivityThread"), "currentApplication", null);
                if (method == null) {
                    Log.e("Get method android.app.ActivityThread.currentApplication failed!");
                } else {
                    application = (Application) method.invoke(null);
                }
            } catch (ClassNotFoundException e) {
                Log.e("ClassNotFoundException: android.app.ActivityThread");
            } catch (Throwable e) {
                Log.e("", "DzApplication.getApplication() failed for %s", e.toString());
            }
        }
        return application;
    }

    public static Context getContext() {
        return getApplication();
    }

    /**
     * With outside true, the result is the external storage root joined with the app_path string
     * resource, or with app_name when that resource is empty; any exception falls back to the
     * internal files directory. With outside false, the result is the private "data" directory
     * from getDir.
     */
    public static String getDataPath(boolean outside) {
        String ext;
        if (outside) {
            try {
                String path = DzResource.getString(R.string.DzCommon_app_path);
                if (TextUtils.isEmpty(path)) {
                    path = DzResource.getString(R.string.app_name);
                }
                ext = Environment.getExternalStorageDirectory().getAbsolutePath();
                ext = DzFile.getSafePath(ext) + path;
            } catch (Throwable e) {
                ext = getContext().getFilesDir().getAbsolutePath();
            }
        } else {
            ext = getContext().getDir("data", 0).getAbsolutePath();
        }
        return DzFile.getSafePath(ext);
    }

    public static PackageInfo getPackageInfo() {
        return getPackageInfo(getContext());
    }

    public static PackageInfo getPackageInfo(Context context) {
        return (context == null) ? null : getPackageInfo(context, context.getPackageName());
    }

    public static PackageInfo getPackageInfo(String pkg) {
        return getPackageInfo(null, pkg);
    }

    /**
     * A null or empty package name returns null without touching any context, and a null context
     * falls back to getContext. Flags 0 request no extra data, and a package that is not installed
     * is logged and yields null.
     */
    public static PackageInfo getPackageInfo(Context context, String pkg) {
        PackageInfo info = null;
        if (!TextUtils.isEmpty(pkg)) {
            if (context == null) {
                if (null == (context = getContext())) return info;
            }
            PackageManager manager = context.getPackageManager();
            try {
                info = manager.getPackageInfo(pkg, 0);
            } catch (PackageManager.NameNotFoundException e) {
                Log.e("", "DzApplication.getPackageInfo(%s) failed for NameNotFoundException", pkg);
            }
        }
        return info;
    }

    /**
     * Example: versionName 1.2 and versionCode 34 with hasBuild give "1.2(34)". The result is null
     * when no package info can be obtained.
     */
    public static String getVersion(boolean hasBuild) {
        String version = null;
        PackageInfo info = getPackageInfo();
        if (info != null) {
            version = info.versionName;

            if (hasBuild) {
                version += "(" + info.versionCode + ")";
            }
        }

        return version;
    }

    public static Visibility getVisibility() {
        return visibility;
    }

    public static boolean isSupportBLE() {
        PackageManager pm = getApplication().getPackageManager();
        return pm.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    /**
     * True only when every bit of mask is set, so a mask of 0 is always true.
     */
    public static synchronized boolean hasFlag(int mask) {
        return ((flags & mask) == mask);
    }

    public static synchronized void setFlag(int mask) {
        int changes = flags;
        flags |= mask;
        // Old XOR new gives the toggled bits, and AND new keeps only the bits that went from 0 to
        // 1. Example: flags 0b0101 with mask 0b0011 becomes 0b0111, so changes is 0b0010. Setting
        // bits that are already set sends no broadcast.
        changes = (changes ^ flags) & flags;
        if (changes != 0) {
            GlobalIntent.sendBroadcast(WhatGI_FlagsChanged, changes, 0);
        }
    }

    public static synchronized void resetFlag(int mask) {
        int changes = flags;
        flags &= ~mask;
        // AND old keeps only the bits that went from 1 to 0, and they are sent as the cleared-bits
        // argument. Example: flags 0b0111 with mask 0b0101 becomes 0b0010, so changes is 0b0101.
        changes = (changes ^ flags) & changes;
        if (changes != 0) {
            GlobalIntent.sendBroadcast(WhatGI_FlagsChanged, 0, changes);
        }
    }

    /**
     * Reads the application field directly, so it is false until the constructor or getApplication
     * has stored an instance. The three checks short-circuit in order: manifest flag, then the
     * DzCommon_debuggable config value, then the signing certificate.
     */
    public static boolean isDebuggable() {
        if (application == null) return false;
        return isAppInfoDebuggable() || isStringDebuggable() || isSignKeyDebuggable();
    }

    public static boolean isAppInfoDebuggable() {
        boolean debuggable = false;
        if (application != null) {
            try {
                // Any exception leaves the result false.
                debuggable = (application.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
            } catch (Throwable e) {
            }
        }
        return debuggable;
    }

    public static boolean isStringDebuggable() {
        return application != null && DzConfig.getBool(R.string.DzCommon_debuggable);
    }

    /**
     * Subject of the certificate that the Android build tools create for debug signing.
     */
    protected static final X500Principal androidDebugPrincipal = new X500Principal("CN=Android Debug,O=Android,C=US");

    /**
     * Parses each signature of this package as an X.509 certificate and stops at the first one
     * whose subject equals androidDebugPrincipal. Any exception, including a parse failure, leaves
     * the result false.
     */
    public static boolean isSignKeyDebuggable() {
        boolean debug = false;

        if (application != null)
        try {
            Signature[] sigs = application.getPackageManager().getPackageInfo(application.getPackageName(), PackageManager.GET_SIGNATURES).signatures;

            for (int i = 0; i < sigs.length; i++) {
                CertificateFactory cf = CertificateFactory.getInstance("X.509");
                X509Certificate cert = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(sigs[i].toByteArray()));
                X500Principal principal = cert.getSubjectX500Principal();

                if (principal.equals(androidDebugPrincipal)) {
                    debug = true;
                    break;
                }
            }
        } catch (Throwable e) {
        }

        return debug;
    }

    /**
     * Reads a file from the app's private files directory into a buffer sized by available() and
     * decodes it as UTF-8. It returns null for an empty name or on any failure.
     */
    public static String loadPrivateFile(String file) {
        String result = null;
        if (!TextUtils.isEmpty(file)) {
            FileInputStream fin = null;
            try {
                fin = getContext().openFileInput(file);
                int length = fin.available();
                byte[] buffer = new byte[length];
                fin.read(buffer);
                fin.close();

                result = new String(buffer, "utf-8");
                // Nulling fin after the successful close means the block below closes the stream
                // only when an exception cut the read short.
                fin = null;
            } catch (Throwable e) {
            }
            if (fin != null) {
                try {
                    fin.close();
                } catch (Throwable e) {
                }
            }
        }
        return result;
    }

    /**
     * Writes the text as UTF-8 to a private file; MODE_PRIVATE replaces any earlier content. Empty
     * text still creates an empty file and returns true, while an empty name, null text or a
     * failed open or write returns false.
     */
    public static boolean savePrivateFile(String file, String text) {
        boolean result = false;
        if (!TextUtils.isEmpty(file) && text != null) {
            FileOutputStream fout = null;
            try {
                fout = getContext().openFileOutput(file, Context.MODE_PRIVATE);

                fout.write(text.getBytes("utf-8"));
            } catch (Throwable e) {
                // The finally block still runs before this return, so the stream is closed on the
                // failure path too.
                return result;
            } finally {
                if (fout != null) {
                    try {
                        fout.close();
                    } catch (Throwable e) {
                    }
                }
            }
            result = true;
        }
        return result;
    }

    /**
     * Set by the constructor or lazily by getApplication.
     */
    protected static Application application = null;
    /**
     * Last value returned by DzWindow.getActiveActivity; the refresh task compares against it to
     * detect changes.
     */
    protected static Activity activeActivity = null;

    public DzApplication() {
        // The framework constructs the Application before calling onCreate, so the instance is
        // captured early and the reflective lookup is normally not needed.
        application = this;
        Log.d("Application initialized.");
    }

    /**
     * 注册屏幕变化的监视
     *
     * @param receiver
     */
    public static void registerVisibilityChanged(Handler receiver) {
        // The system listeners are installed first (this does nothing after the first successful
        // call), and then the handler is added as a GlobalIntent receiver.
        registerVisibilityChanged();
        GlobalIntent.registerReceiver(receiver);
    }

    protected static boolean visibilityRegistered = false;

    /**
     * The check-and-set runs under the GlobalIntent lock, so registration happens at most once. If
     * no Application is available yet, the flag stays false and a later call can retry. The
     * registration itself runs outside the lock.
     */
    public static void registerVisibilityChanged() {
        synchronized (GlobalIntent) {
            if (visibilityRegistered) return;
            if (getApplication() == null) return;
            visibilityRegistered = true;
        }
        // Screen on, screen off and user present (keyguard dismissed) are the system events that
        // change what getScreenVisibility reports.
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_USER_PRESENT);

        getApplication().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (Log.vEnabled()) Log.v("On screen action: " + intent.getAction());
                refreshVisibility(20);
            }
        }, filter);

        // Lifecycle callbacks exist from API 14. Start, resume, pause and stop request a refresh,
        // while create, destroy and save-state are ignored.
        if (Build.VERSION.SDK_INT >= 14) {
            getApplication().registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {

                @Override
                public void onActivityStopped(Activity activity) {
                    refreshVisibility(20);
                }

                @Override
                public void onActivityStarted(Activity activity) {
                    refreshVisibility(20);
                }

                @Override
                public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
                }

                @Override
                public void onActivityResumed(Activity activity) {
                    refreshVisibility(20);
                }

                @Override
                public void onActivityPaused(Activity activity) {
                    refreshVisibility(20);
                }

                @Override
                public void onActivityDestroyed(Activity activity) {
                }

                @Override
                public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                }
            });
        } else if (refreshTask != null) {
            // 如果没办法获取Activity的事件，那么就只能通过轮询来实现了。
            DzHandler.getMainHandler().postDelayed(refreshTask, 20);
        }
    }

    /**
     * Created only below API 14, where it replaces the lifecycle callbacks by polling. Each run
     * requests a refresh and then reposts itself one second later on the main handler.
     */
    protected static Runnable refreshTask = Build.VERSION.SDK_INT >= 14 ?
            null : new Runnable() {
        @Override
        public void run() {
            refreshVisibility(20);
            DzHandler.getMainHandler().postDelayed(this, 1000);
        }
    };
    /**
     * True while a refresh task is queued; guarded by the GlobalIntent monitor.
     */
    protected static boolean refreshPending = false;

    /**
     * While a task is pending, further calls return at once, so the delay of the first call wins.
     * Example: onCreate's 2000 ms request absorbs the 20 ms requests that follow it.
     */
    public static void refreshVisibility(long delay) {
        // 考虑到屏幕变化是一个持续的过程，比如点击电源键，
        // 屏幕关闭需要经过渐暗等操作后方能完全关闭。此处不建议立即处理。
        synchronized (GlobalIntent) {
            if (refreshPending) return;
            refreshPending = true;
        }
        DzHandler.getMainHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                synchronized (GlobalIntent) {
                    // Clearing the flag before the work lets a request that arrives during this
                    // run schedule a fresh run instead of being lost.
                    refreshPending = false;
                }
                try {
                    Visibility vis;
                    if (isAppBackground())
                        vis = Visibility.Hidden;
                    else
                        vis = (getScreenVisibility() == Visibility.Visible) ?
                                Visibility.Visible : Visibility.Locked;

                    // Broadcasts only when the computed value actually differs from the stored
                    // one.
                    if (vis != visibility) {
                        visibility = vis;
                        if (Log.dEnabled())
                            Log.d("Application's visibility is changed to " + vis);
                        GlobalIntent.sendBroadcast(WhatGI_VisibilityChanged, vis);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // A separate try block lets the active-activity check still run when the
                // visibility check throws.
                try {
                    Activity activeActivity = DzWindow.getActiveActivity();
                    if (activeActivity != DzApplication.activeActivity) {
                        DzApplication.activeActivity = activeActivity;
                        if (Log.dEnabled())
                            Log.d("Active activity is changed to " + activeActivity);
                        GlobalIntent.sendBroadcast(WhatGI_ActActivityChanged, activeActivity);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, delay);
    }

    /**
     * Finds this package's process by name and reports whether its importance is exactly
     * IMPORTANCE_BACKGROUND. Any other importance, or no matching process in the list, gives
     * false.
     */
    public static boolean isAppBackground() {
        Context context = getContext();
        ActivityManager am = (ActivityManager) context.getSystemService(ACTIVITY_SERVICE); //获取应用程序管理器
        List<ActivityManager.RunningAppProcessInfo> list = am.getRunningAppProcesses(); //获取正在运行的应用程序列表

        for (ActivityManager.RunningAppProcessInfo process : list)
            if (process.processName.equals(context.getPackageName())) //遍历进程列表看有没有此程序的进程在跑
                return process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND;

        return false;
    }

    /**
     * A screen that is off gives Hidden, a screen that is on with keyguard-restricted input gives
     * Locked, and anything else gives Visible.
     */
    public static Visibility getScreenVisibility() {
        PowerManager pm = (PowerManager) getApplication().getSystemService(Context.POWER_SERVICE);
        if (pm.isScreenOn()) {
            KeyguardManager km = (KeyguardManager) getApplication().getSystemService(Context.KEYGUARD_SERVICE);
            if (km.inKeyguardRestrictedInputMode()) {
                return Visibility.Locked;
            }
            return Visibility.Visible;
        }
        return Visibility.Hidden;
    }

    @Override
    public void onCreate() {
        // The log level is set before anything else logs.
        DzLog.initDefaultLogLevel();
        super.onCreate();
        Log.d("Application onCreate()");

        DzCrashHandler.install();

        // The first check waits 2000 ms, and listener registration follows it. Their early refresh
        // requests, including the first 20 ms poll below API 14, therefore find a task already
        // pending and return.
        refreshVisibility(2000);
        registerVisibilityChanged();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();

        Log.d("Application onLowMemory()");
    }

    @Override
    public void onTerminate() {
        Log.d("Application onTerminate()");
        super.onTerminate();

    }
}
