/*
 * Robolectric tests of OSNativeModuleCallExceptionHandler, covering three behaviours. Uncaught
 * thread crashes are appended to the log with device facts and then passed on to the previously
 * installed handler. Module-call exceptions record the character and scenes state set through
 * RNCrashHandlerModule and are rethrown wrapped. The report is posted to the URL in the
 * crashhandler.url system property while the main thread waits. setUp saves the default
 * uncaught-exception handler, and tearDown restores it and clears the React environment state, so
 * tests don't leak into each other.
 */
package com.cmcm.crashhandler;

import android.app.Application;
import android.os.Looper;

import com.cmcm.crashhandler.bridge.RNCrashHandlerModule;
import com.cmcm.crashhandler.bridge.RNCrashHandlerPackage;
import com.cmcm.crashhandler.bridge.ReactEnvironmentHelper;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReactApplicationContext;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class OSNativeModuleCallExceptionHandlerTest {

    private Application mApp;

    private Thread.UncaughtExceptionHandler mPrevious;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        mPrevious = Thread.getDefaultUncaughtExceptionHandler();
    }

    @After
    public void tearDown() {
        Thread.setDefaultUncaughtExceptionHandler(mPrevious);
        ReactEnvironmentHelper.clearEnvironmentState();
    }

    private OSNativeModuleCallExceptionHandler newHandler() {
        // The third argument is the isAutoStart flag, here off. The first is where
        // RestartAfterCrashTest passes its ReactNativeHost; these tests pass null.
        return new OSNativeModuleCallExceptionHandler(null, mApp, false, Crashes.LOG_PATH, Crashes.LOG_NAME);
    }

    @Test
    public void nativeCrashIsAppendedToTheLogAndHandedOn() throws Exception {
        final List<Throwable> handedOn = Collections.synchronizedList(new ArrayList<Throwable>());
        // Set before initNativeEnvironmentCrashHandler runs, so this is the handler that crashes
        // get handed on to; the list records what arrives.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> handedOn.add(e));
        newHandler().initNativeEnvironmentCrashHandler();

        IllegalStateException first = new IllegalStateException("first native crash");
        Crashes.crashInNewThread(first);
        Crashes.crashInNewThread(new IllegalStateException("second native crash"));

        String log = Crashes.readLog(mApp);
        // split with limit -1 keeps trailing empty parts, so n markers give n+1 parts. Two crashes
        // must give exactly two reports.
        assertEquals(2, log.split("-System Information-", -1).length - 1);
        assertTrue(log.contains("java.lang.IllegalStateException: first native crash\n\tat "));
        // With no state set through the module, both fields fall back to fixed placeholder text.
        assertTrue(log.contains("character:unknow character\n"));
        assertTrue(log.contains("scenes:unknow scenes\n"));
        // The expected value must match the SDK level Robolectric runs these tests at.
        assertTrue(log.contains("ro.build.version.sdk:35\n"));
        // Requires a positive descriptor count, so a count of 0 or -1 fails the pattern.
        assertTrue(log.matches("(?s).*nativefd:[1-9][0-9]*\n.*"));
        assertTrue(log.contains("procname:" + mApp.getPackageName() + "\n"));
        assertEquals(2, handedOn.size());
        // The same instance must arrive, and it must be the first one handed on.
        assertSame(first, handedOn.get(0));
    }

    @Test
    public void moduleCallExceptionNamesCharacterAndScenesThenRethrows() throws Exception {
        ReactApplicationContext reactContext = new ReactApplicationContext(mApp);
        RNCrashHandlerModule module = (RNCrashHandlerModule) new RNCrashHandlerPackage()
                .createNativeModules(reactContext).get(0);
        // Both maps carry a Name key, and the log shows that value for character and for scenes.
        module.putCurrentCharacterState(JavaOnlyMap.of("Name", "hero"));
        module.putCurrentScenesState(JavaOnlyMap.of("Name", "castle"));
        final OSNativeModuleCallExceptionHandler handler = newHandler();

        final Exception e = new IllegalArgumentException("module call failed");
        // handleException throws after logging. The original exception must be the cause of what
        // it throws.
        RuntimeException thrown = assertThrows(RuntimeException.class, () -> handler.handleException(e));
        assertSame(e, thrown.getCause());
        assertEquals("RNCrashHandler", module.getName());
        String log = Crashes.readLog(mApp);
        assertTrue(log.contains("character:hero\n"));
        assertTrue(log.contains("scenes:castle\n"));
        assertTrue(log.contains("java.lang.IllegalArgumentException: module call failed\n\tat "));

        // After initialize, the stored state no longer appears: the text appended by the next
        // report must not name hero or castle.
        module.initialize();
        assertThrows(RuntimeException.class, () -> handler.handleException(new IllegalArgumentException("again")));
        // Only the text added after the first report is checked, since the file keeps both
        // reports.
        String second = Crashes.readLog(mApp).substring(log.length());
        assertFalse(second.contains("hero"));
        assertFalse(second.contains("castle"));
    }

    @Test
    public void reportIsPostedToTheCrashServer() throws Exception {
        final List<String> bodies = Collections.synchronizedList(new ArrayList<String>());
        final Thread mainThread = Looper.getMainLooper().getThread();
        final List<Thread.State> mainThreadStates = Collections.synchronizedList(new ArrayList<Thread.State>());
        // Port 0 picks a free port, which is read back below to build the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/crash", exchange -> {
            // Recorded while the upload request is being served, so it captures the main thread's
            // state during the upload.
            mainThreadStates.add(mainThread.getState());
            bodies.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        String url = System.getProperty("crashhandler.url");
        // The handler takes the upload URL from this property, so the property is set before
        // handleException and restored in the finally block.
        System.setProperty("crashhandler.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/crash");
        try {
            assertThrows(RuntimeException.class, () -> newHandler().handleException(new IllegalStateException("upload me")));
        } finally {
            System.setProperty("crashhandler.url", url);
            server.stop(0);
        }
        assertEquals(1, bodies.size());
        // The JSON body's crash field must equal the whole log file, so the upload carries exactly
        // what was written locally.
        assertEquals(Crashes.readLog(mApp), new JSONObject(bodies.get(0)).getString("crash"));
        assertEquals(Thread.State.WAITING, mainThreadStates.get(0));    // the main thread may not use the network
    }
}
