/*
 * Robolectric tests of what OSNativeModuleCallExceptionHandler does after a crash when it is given
 * a ReactNativeHost. A JavascriptException makes it recreate the React context on the main looper
 * without exiting. Other exceptions, when isAutoStart is on and a launcher activity is declared,
 * schedule an RTC alarm that relaunches the app and then exit with status 0. HostApplication
 * supplies a mocked host whose instance manager mock is wired in setUp. ExitRecorder is installed
 * as the security manager, so System.exit records its status and throws instead of ending the test
 * JVM.
 */
package com.cmcm.crashhandler;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.common.JavascriptException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPackageManager;

import java.security.Permission;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = RestartAfterCrashTest.HostApplication.class)
public class RestartAfterCrashTest {

    /** a ReactApplication whose host is a mock: React Native's engine core can't run here */
    public static class HostApplication extends Application implements ReactApplication {
        final ReactNativeHost mHost = mock(ReactNativeHost.class);

        @Override
        public ReactNativeHost getReactNativeHost() {
            return mHost;
        }
    }

    /** stops System.exit and records its status */
    private static class ExitRecorder extends SecurityManager {
        /**
         * Stays null until checkExit runs, so assertNull shows that no exit was attempted.
         */
        Integer mStatus;

        @Override
        public void checkPermission(Permission perm) {
        }

        @Override
        public void checkExit(int status) {
            mStatus = status;
            // Throwing refuses the exit after its status has been saved.
            throw new SecurityException("exit " + status);
        }
    }

    private HostApplication mApp;

    private ReactInstanceManager mInstanceManager;

    private ExitRecorder mExit = new ExitRecorder();

    @Before
    public void setUp() {
        mApp = (HostApplication) RuntimeEnvironment.getApplication();
        mInstanceManager = mock(ReactInstanceManager.class);
        when(mApp.mHost.getReactInstanceManager()).thenReturn(mInstanceManager);
        // Installed for each test and removed in tearDown.
        System.setSecurityManager(mExit);
    }

    @After
    public void tearDown() {
        System.setSecurityManager(null);
    }

    private void crash(boolean isAutoStart, final Exception e) {
        final OSNativeModuleCallExceptionHandler handler = new OSNativeModuleCallExceptionHandler(mApp.mHost, mApp,
                isAutoStart, Crashes.LOG_PATH, Crashes.LOG_NAME);
        // Every case ends with handleException throwing, whatever restart step it started first.
        assertThrows(RuntimeException.class, () -> handler.handleException(e));
    }

    @Test
    public void javascriptCrashRecreatesReactContextOnMainThread() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ReactApplicationContext reactContext = new ReactApplicationContext(mApp);
        reactContext.onHostResume(activity);
        // The mocked instance manager reports this resumed context as the current one.
        when(mInstanceManager.getCurrentReactContext()).thenReturn(reactContext);

        crash(true, new JavascriptException("js crash"));
        // Not called yet: the recreate is posted to the main looper and runs only when idle drains
        // it below.
        verify(mInstanceManager, never()).recreateReactContextInBackground();
        shadowOf(Looper.getMainLooper()).idle();
        verify(mInstanceManager).recreateReactContextInBackground();
        // A JavaScript crash restarts in place without exiting.
        assertNull(mExit.mStatus);
    }

    @Test
    public void otherCrashSchedulesLaunchActivityAndExits() {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) mApp.getSystemService(Context.ALARM_SERVICE));
        // No launch intent is registered yet, so even with isAutoStart on, nothing is scheduled
        // and no exit happens.
        crash(true, new IllegalStateException("no launch intent yet"));
        assertNull(alarms.getNextScheduledAlarm());
        assertNull(mExit.mStatus);

        // Declaring an activity with a MAIN/LAUNCHER filter gives the package a launch intent.
        ComponentName launcher = new ComponentName(mApp, Activity.class);
        ShadowPackageManager packageManager = shadowOf(mApp.getPackageManager());
        packageManager.addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        packageManager.addIntentFilterForActivity(launcher, filter);
        // A launch intent exists now, but isAutoStart is false, so still no alarm is set.
        crash(false, new IllegalStateException("auto start off"));
        assertNull(alarms.getNextScheduledAlarm());

        crash(true, new IllegalStateException("native crash"));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        // The alarm is RTC and its PendingIntent targets the declared launcher. Exit status 0
        // follows.
        assertEquals(AlarmManager.RTC, alarm.getType());
        assertEquals(launcher, shadowOf(alarm.operation).getSavedIntent().getComponent());
        assertEquals(Integer.valueOf(0), mExit.mStatus);
    }
}
