/*
 * Host application that builds its own ReactInstanceManager, registers RNCrashHandlerPackage, and
 * passes an OSNativeModuleCallExceptionHandler as the exception handler for native module calls.
 * onCreate creates that handler, with auto start off and the log at crash/crash.log, then installs
 * its thread crash handler. The anonymous host reads mCrashHandler only inside
 * createReactInstanceManager. The handler must therefore exist before the host first builds its
 * instance manager; otherwise a null handler is passed to the builder.
 */
package com.cmcm.crashhandler.example;

import android.app.Application;

import com.cmcm.crashhandler.OSNativeModuleCallExceptionHandler;
import com.cmcm.crashhandler.bridge.RNCrashHandlerPackage;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.common.LifecycleState;

import java.util.Collections;
import java.util.List;

/**
 * how an app wires the crash handler: README's example
 */

public class ExampleApplication extends Application implements ReactApplication {

    private OSNativeModuleCallExceptionHandler mCrashHandler;

    private final ReactNativeHost mReactNativeHost = new ReactNativeHost(this) {
        @Override
        public boolean getUseDeveloperSupport() {
            // Developer support off: the instance manager loads the bundled asset rather than a
            // dev server.
            return false;
        }

        @Override
        protected List<ReactPackage> getPackages() {
            return Collections.<ReactPackage>singletonList(new RNCrashHandlerPackage());
        }

        @Override
        protected ReactInstanceManager createReactInstanceManager() {
            return ReactInstanceManager.builder()
                    .setApplication(getApplication())
                    .setJSMainModulePath(getJSMainModuleName())
                    .setBundleAssetName(getBundleAssetName())
                    .setUseDeveloperSupport(getUseDeveloperSupport())
                    .setInitialLifecycleState(LifecycleState.BEFORE_CREATE)
                    .addPackages(getPackages())
                    .setNativeModuleCallExceptionHandler(mCrashHandler)
                    .build();
        }
    };

    @Override
    public ReactNativeHost getReactNativeHost() {
        return mReactNativeHost;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mCrashHandler = new OSNativeModuleCallExceptionHandler(mReactNativeHost, this, false, "/crash", "crash.log");
        // Installs the process-wide crash handler; ExampleApplicationTest relies on this when it
        // crashes a thread.
        mCrashHandler.initNativeEnvironmentCrashHandler();
    }
}
