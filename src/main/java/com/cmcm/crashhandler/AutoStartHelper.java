/*
 * Restarts the app after a crash in one of two ways. The native path schedules the package's
 * launch activity through AlarmManager about 100 ms ahead and then ends the process with
 * System.exit. The JS path keeps the process and asks the React instance manager to rebuild its
 * React context in the background.
 */
package com.cmcm.crashhandler;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;

import com.facebook.react.ReactApplication;
import com.facebook.react.bridge.ReactContext;

/**
 * for auto start Environment
 */

public class AutoStartHelper {

    /**
     * A null context, package manager or launch intent is thrown inside the try and only logged,
     * so on any failure no alarm is set and the process is not exited.
     */
    public static void doRestartNativeEnvironment(Context mApplicationContext) {
        try {
            if (mApplicationContext == null) {
                throw new Exception("Was not able to restart application, Context null");
            }
            PackageManager mPackageManager = mApplicationContext.getPackageManager();
            if (mPackageManager == null) {
                throw new Exception("Was not able to restart application, PM null");
            }
            Intent mStartActivity = mPackageManager.getLaunchIntentForPackage(mApplicationContext.getPackageName());
            if (mStartActivity == null) {
                throw new Exception("Was not able to restart application, mStartActivity null");
            }
            mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            int mPendingIntentId = 654311;
            // FLAG_CANCEL_CURRENT replaces any earlier pending intent with the same request code,
            // so repeated crashes leave only one scheduled launch.
            PendingIntent mPendingIntent = PendingIntent.getActivity(mApplicationContext, mPendingIntentId, mStartActivity,
                    PendingIntent.FLAG_CANCEL_CURRENT);
            AlarmManager mgr = (AlarmManager) mApplicationContext.getSystemService(Context.ALARM_SERVICE);
            mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, mPendingIntent);
            // Exiting only after the alarm is set lets the system fire the launch into a fresh
            // process.
            System.exit(0);
        } catch (Exception ex) {
            Log.e("ContentValues", "Was not able to restart application");
        }
    }

    /**
     * Requires a current activity whose Application is a ReactApplication; runs on the main thread
     * when posted by the crash handler.
     */
    public static void doRestartJSEnvironment(final ReactContext reactContext) {
        ((ReactApplication) reactContext.getCurrentActivity().getApplication()).getReactNativeHost().getReactInstanceManager().
                recreateReactContextInBackground();
    }
}
