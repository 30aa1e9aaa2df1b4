package com.cmcm.crashhandler.example;

import com.cmcm.crashhandler.Crashes;
import com.cmcm.crashhandler.bridge.RNCrashHandlerPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApplication.class)
public class ExampleApplicationTest {

    @After
    public void tearDown() {
        Thread.setDefaultUncaughtExceptionHandler(null);
    }

    @Test
    public void packageGivesTheRNCrashHandlerModule() {
        ReactApplicationContext reactContext = new ReactApplicationContext(RuntimeEnvironment.getApplication());
        RNCrashHandlerPackage reactPackage = new RNCrashHandlerPackage();
        List<NativeModule> modules = reactPackage.createNativeModules(reactContext);
        assertEquals(1, modules.size());
        assertEquals("RNCrashHandler", modules.get(0).getName());
        assertTrue(reactPackage.createViewManagers(reactContext).isEmpty());
    }

    @Test
    public void crashInNewThreadIsLoggedThroughTheExampleWiring() throws Exception {
        Crashes.crashInNewThread(new IllegalStateException("example crash"));
        String log = Crashes.readLog(RuntimeEnvironment.getApplication());
        assertTrue(log.contains("java.lang.IllegalStateException: example crash"));
    }
}
