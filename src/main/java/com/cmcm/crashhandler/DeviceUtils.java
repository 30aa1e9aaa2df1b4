/*
 * Static helpers that collect device and process facts for a crash report as plain values, keeping
 * no state between calls. Each reads one source: secure settings, the hidden SystemProperties
 * class through reflection, the Java runtime, /proc, the package or activity manager, or StatFs.
 * Several of them give an empty string or -1 when their source yields nothing, so a report can
 * still be built.
 */
package com.cmcm.crashhandler;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Debug;
import android.os.Environment;
import android.os.Process;
import android.os.StatFs;
import android.provider.Settings;

import java.io.File;
import java.util.List;

/**
 * device facts for the crash report
 */

public class DeviceUtils {

    /**
     * Fixed locations that isRoot checks; an su binary anywhere else is not found.
     */
    private static final String[] SU_PATHS = {"/system/bin/su", "/system/xbin/su", "/sbin/su", "/su/bin/su"};

    public static String getAndroidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * @return the Android system property, empty when unset
     */
    public static String getSystemProperties(String key) {
        try {
            Class<?> systemProperties = Class.forName("android.os.SystemProperties");
            // The two-argument get is given an empty default, so an unset key gives an empty
            // string. Any reflection failure is caught below and also gives an empty string, so
            // callers can't tell an unset key from one that couldn't be read.
            return (String) systemProperties.getMethod("get", String.class, String.class).invoke(null, key, "");
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * @return this process's memory use
     */
    public static String getMemoryInfoString() {
        Runtime runtime = Runtime.getRuntime();
        // Used heap is total minus free. All three figures are integer-divided by 1024, so
        // 1,500,000 bytes shows as 1464KB.
        return "javaHeapUsed:" + (runtime.totalMemory() - runtime.freeMemory()) / 1024 + "KB"
                + " javaHeapMax:" + runtime.maxMemory() / 1024 + "KB"
                + " nativeHeapAllocated:" + Debug.getNativeHeapAllocatedSize() / 1024 + "KB";
    }

    /**
     * @return how many file descriptors this process has open, -1 when unknown
     */
    public static int getNativeFdCnt() {
        // Each entry in /proc/self/fd is one open descriptor; list gives null when the directory
        // can't be read.
        String[] fds = new File("/proc/self/fd").list();
        return fds == null ? -1 : fds.length;
    }

    /**
     * @return the package of the home screen app
     */
    public static String getCurrentLauncherName(Context context) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        ResolveInfo resolveInfo = context.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
        // resolveActivity gives null when nothing handles the HOME intent, and that case gives an
        // empty string.
        return resolveInfo == null ? "" : resolveInfo.activityInfo.packageName;
    }

    /**
     * @return whether an su binary is present
     */
    public static boolean isRoot() {
        for (String path : SU_PATHS) {
            // Returns at the first path that exists; only existence is checked.
            if (new File(path).exists()) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return free and total space of the data partition
     */
    public static String getDeviceStorageInfo() {
        StatFs statFs = new StatFs(Environment.getDataDirectory().getPath());
        return "free:" + statFs.getAvailableBytes() + " total:" + statFs.getTotalBytes();
    }

    /**
     * @return the name of this process
     */
    public static String getCurrentProcessName(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = activityManager.getRunningAppProcesses();
        if (processes != null) {
            // Matched by pid. A null list or no matching entry falls through to the empty string.
            int pid = Process.myPid();
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                if (process.pid == pid) {
                    return process.processName;
                }
            }
        }
        return "";
    }
}
