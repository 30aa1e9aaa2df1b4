/*
 * Captures two kinds of crash: exceptions React Native reports through
 * NativeModuleCallExceptionHandler, and any uncaught Throwable once
 * initNativeEnvironmentCrashHandler has installed a default handler. For each crash it builds a
 * report of app, build and device details plus the stack trace. The report is appended to a file
 * under the app's external files dir and then posted as JSON over HTTP on one background thread,
 * while the crashing thread waits for the post. If auto start is on, it then restarts either the
 * JS context or the whole process through AutoStartHelper. Whichever entry point runs first
 * resolves the log path once.
 */
package com.cmcm.crashhandler;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.cmcm.crashhandler.bridge.ReactEnvironmentHelper;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.bridge.NativeModuleCallExceptionHandler;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.common.JavascriptException;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * 1. RN outside environment crash
 * 2. RN jsEnvironment crash
 */

public class OSNativeModuleCallExceptionHandler implements NativeModuleCallExceptionHandler {

    private ReactNativeHost mReactNativeHost;

    private boolean mIsAutoStart;

    private Application mApplicationContext;

    /**
     * One worker thread keeps uploads in order; runTask blocks the caller on each job it submits.
     */
    private ExecutorService mSingleThreadExecutor = Executors.newSingleThreadExecutor();

    /**
     * Starts as a relative path; the first call to handleException or
     * initNativeEnvironmentCrashHandler prefixes it with the external files dir and sets
     * isSetPath, so the prefix is added only once.
     */
    private String mCrashLogPath;

    private String mCrashFileName;

    private boolean isSetPath = false;

    /**
     * Catches and logs anything thrown while dispatching, so a failing JS restart posted here does
     * not raise a second crash on the main thread.
     */
    private Handler mMainHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void dispatchMessage(Message msg) {
            try {
                super.dispatchMessage(msg);
            } catch (Exception e) {
                Log.w("cmcm", "OSNativeModuleCallExceptionHandler handler dispatchMessage Error  >> " + Log.getStackTraceString(e));
            }
        }
    };

    public OSNativeModuleCallExceptionHandler(ReactNativeHost reactNativeHost, Application context,
                                              boolean isAutoStart, String crashLogPath, String crashFileName) {
        mIsAutoStart = isAutoStart;
        mReactNativeHost = reactNativeHost;
        mApplicationContext = context;
        mCrashLogPath = crashLogPath;
        mCrashFileName = crashFileName;
    }

    /**
     * 保存 RN 原生模块调用异常的堆栈，然后重新抛出
     *
     * @param e 引发 Exception 原生代码
     */
    @SuppressLint("LongLogTag")
    @Override
    public void handleException(final Exception e) {
        Log.w("cmcm", "ReactNativeEnvironment Crash >> " + Log.getStackTraceString(e));
        if (!isSetPath) {
            mCrashLogPath = mApplicationContext.getExternalFilesDir(null).getAbsolutePath() + mCrashLogPath;
            isSetPath = true;
        }
        // The character and scene names are whatever JS last pushed through RNCrashHandlerModule;
        // either may be null if nothing was pushed since the module was initialized.
        saveLogInner(mApplicationContext,Log.getStackTraceString(e),ReactEnvironmentHelper.getCurrentCharacterName(),ReactEnvironmentHelper.getCurrentScenesName());
        restartEnvironmentIfNeed(e);
        // On the native restart path System.exit runs first, so this rethrow is reached only when
        // auto start is off, when the native restart fails, or on the JS path, whose recreate is
        // only posted.
        throw new RuntimeException(e);
    }

    /**
     * Call once at startup. The previous default handler is kept and called last, so the
     * platform's own crash handling still runs after the report; a second call would wrap the
     * first and save each crash twice.
     */
    public void initNativeEnvironmentCrashHandler() {
        if (!isSetPath) {
            mCrashLogPath = mApplicationContext.getExternalFilesDir(null).getAbsolutePath() + mCrashLogPath;
            isSetPath = true;
        }
        final Thread.UncaughtExceptionHandler uncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, final Throwable e) {
                Log.w("cmcm", "current Thread " + (Thread.currentThread() == Looper.getMainLooper().getThread()));
                // No JS state is read here: names set from JS may not fit a native crash, so fixed
                // placeholders are used.
                saveLogInner(mApplicationContext, Log.getStackTraceString(e),
                        "unknow character", "unknow scenes");
                Log.w("cmcm", "NativeEnvironment Crash >> " + Log.getStackTraceString(e));
                restartEnvironmentIfNeed(e);
                // For a non-JS throwable with auto start on, the native restart exits before this
                // chained handler is reached.
                if (uncaughtExceptionHandler != null) {
                    uncaughtExceptionHandler.uncaughtException(t, e);
                }
            }
        });
    }

    /**
     * if auto start ,restart Environment
     *
     * @param e exception
     */
    private void restartEnvironmentIfNeed(Throwable e) {
        if (mIsAutoStart) {
            final ReactContext reactContext = mReactNativeHost.getReactInstanceManager().getCurrentReactContext();
            // A null React context leaves nothing to recreate, and any throwable that is not a
            // JavascriptException counts as native; both restart the process. For example, a
            // NullPointerException from a native module restarts the process, while a
            // JavascriptException with a live context only recreates the JS side.
            if (reactContext == null || !(e instanceof JavascriptException)) {
                Log.w("cmcm", "doRestartNativeEnvironment");
                AutoStartHelper.doRestartNativeEnvironment(mApplicationContext);    //RN 原生环境崩溃，直接重启
            } else {
                Log.w("cmcm", "doRestartJSEnvironment");
                // The recreate is posted to the main looper; this method returns at once and the
                // caller goes on to rethrow.
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        AutoStartHelper.doRestartJSEnvironment(reactContext);     //JS 环境崩溃，执行重新 Create 代码
                    }
                });
            }
        }
    }

    /**
     * Cached per handler instance on the first report, so later reports skip the lookup.
     */
    private String mAndroidId = null;

    private void saveLogInner(Context context, String stack, String character, String scenes) {
        Log.w("cmcm", "start save log >> ");
        StringBuffer sb = new StringBuffer();
        sb.append("\n");
        appendln(sb, "----------------------------System Information----------------------------");
        PackageInfo packageInfo = null;
        try {
            packageInfo = mApplicationContext.getPackageManager().getPackageInfo(mApplicationContext.getPackageName(), 0);
        } catch (Exception ignored) {
        }
        // If the package lookup failed, fixed fallback values keep the report's field layout.
        if (packageInfo != null) {
            appendln(sb, "appPkgName:" + packageInfo.packageName);
            appendln(sb, "versionCode:" + packageInfo.versionCode);
            appendln(sb, "versionName:" + packageInfo.versionName);
            appendln(sb, "debug:" + (0 != (packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE)));
        } else {
            appendln(sb, "versionCode:-1");
            appendln(sb, "versionName:null");
            appendln(sb, "debug:un_known");
        }
        if (mAndroidId == null) {
            mAndroidId = DeviceUtils.getAndroidId(context);
        }
        appendln(sb, "board:" + Build.BOARD);//主板型号
        appendln(sb, "ro.bootloader:" + Build.BOOTLOADER);
        appendln(sb, "ro.product.brand:" + Build.BRAND);
        appendln(sb, "ro.product.cpu.abi:" + Build.CPU_ABI);
        appendln(sb, "ro.product.cpu.abi2:" + Build.CPU_ABI2);
        appendln(sb, "ro.product.device:" + Build.DEVICE);
        appendln(sb, "ro.build.display.id:" + Build.DISPLAY);
        appendln(sb, "ro.build.fingerprint:" + Build.FINGERPRINT);
        appendln(sb, "ro.hardware:" + Build.HARDWARE);
        appendln(sb, "ro.build.host:" + Build.HOST);
        appendln(sb, "ro.build.id:" + Build.ID);
        appendln(sb, "ro.product.manufacturer:" + Build.MANUFACTURER);
        appendln(sb, "ro.product.model:" + Build.MODEL);
        appendln(sb, "ro.product.name:" + Build.PRODUCT);
        appendln(sb, "ro.build.tags:" + Build.TAGS);
        appendln(sb, "ro.build.type:" + Build.TYPE);
        appendln(sb, "ro.build.user:" + Build.USER);
        appendln(sb, "ro.build.version.codename:" + Build.VERSION.CODENAME);
        appendln(sb, "ro.build.version.incremental:" + Build.VERSION.INCREMENTAL);
        appendln(sb, "ro.build.version.release:" + Build.VERSION.RELEASE);
        appendln(sb, "ro.build.version.sdk:" + Build.VERSION.SDK_INT);
        appendln(sb, "language:" + Locale.getDefault().getLanguage());
        // Both the imei and aid lines carry the Android ID.
        appendln(sb, "imei:" + mAndroidId);
        appendln(sb, "aid:" + mAndroidId);
        appendln(sb, "Sn:" + DeviceUtils.getSystemProperties("ro.serialno.robot"));
        appendln(sb, "scenes:" + scenes);    //场景信息
        appendln(sb, "character:" + character);    //角色信息
        appendln(sb, "meminfo:" + DeviceUtils.getMemoryInfoString());
        appendln(sb, "nativefd:" + DeviceUtils.getNativeFdCnt());
        appendln(sb, "Launcher:" + DeviceUtils.getCurrentLauncherName(context));
        appendln(sb, "Root:" + DeviceUtils.isRoot());
        appendln(sb, "storage:" + DeviceUtils.getDeviceStorageInfo());
        appendln(sb, "procname:" + DeviceUtils.getCurrentProcessName(context));
        // Crash time is in whole seconds since the epoch, for example 1700000000123 ms becomes
        // 1700000000.
        appendln(sb, "crashtime:" + Long.toString(System.currentTimeMillis() / 1000L));
        appendln(sb, "----------------------------Exception----------------------------");
        appendln(sb, stack);
        appendln(sb, "----------------------------Exception StackTrace----------------------------");
        // The file is written before the upload, so the report is kept even if the network post
        // fails.
        FileUtils.appendFile(mCrashLogPath, mCrashFileName, sb.toString());
        // runTask waits for the post, so the upload finishes before the chained handler or a
        // restart can end the process.
        runTask(new SafeRunnable() {    //the main thread may not use the network
            @Override
            void work() {
                postCrashMsg(sb.toString());
            }
        });
        Log.w("cmcm", "end save log >> ");
    }
    
    private void postCrashMsg(final String stack) {
        // An empty report sends nothing.
        if (TextUtils.isEmpty(stack)) {
            return;
        }
        Log.w("cmcm", "postCrashMsg start");
        // The endpoint can be overridden with the system property crashhandler.url; otherwise the
        // built-in default is used.
        String urlString = System.getProperty("crashhandler.url", "http://203.0.113.10:3000/crash");

        HttpURLConnection urlConnection = null;
        try {
            URL url = new URL(urlString);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setDoOutput(true);
            urlConnection.setDoInput(true);
            urlConnection.setRequestMethod("POST");
            urlConnection.setUseCaches(false);
            urlConnection.setInstanceFollowRedirects(true);
            urlConnection.setRequestProperty("Content-Type",
                    "application/json; charset=UTF-8");
            urlConnection.setRequestProperty("Accept", "application/json");

            OutputStream out = new BufferedOutputStream(urlConnection.getOutputStream());
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(out, "UTF-8"));
            JSONObject jsonObject = new JSONObject();
            // The whole report, header and stack together, goes in the single JSON field "crash".
            jsonObject.put("crash", stack);
            writer.write(jsonObject.toString());
            writer.flush();
            writer.close();
            // Reading the response code completes the request; only 200 is logged, other codes
            // pass silently, and any exception is printed and swallowed.
            int response = urlConnection.getResponseCode();
            if (response == HttpURLConnection.HTTP_OK) {
                Log.w("cmcm", "postCrashMsg success");

            }
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
        }


        Log.w("cmcm", "postCrashMsg end");
    }

    private void appendln(StringBuffer sb, String word) {
        sb.append(word).append("\n");
    }

    private void runTask(SafeRunnable job) {
        try {
            // get() blocks until the job ends; interruption and execution errors are ignored so
            // that reporting never throws into the crash path.
            mSingleThreadExecutor.submit(job).get();    //wait: the process ends after a crash
        } catch (Exception ignored) {
        }
    }

    /**
     * Wraps work() so that any Exception it throws is logged with its stack trace rather than
     * escaping run().
     */
    private abstract class SafeRunnable implements Runnable {
        abstract void work();

        @Override
        public void run() {
            try {
                work();
            } catch (Exception e) {
                Log.w("cmcm", "OSNativeModuleCallExceptionHandler ThreadExecutor execute Error  >> " + Log.getStackTraceString(e));
            }
        }
    }
}
