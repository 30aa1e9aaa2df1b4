/*
 * Checks that ExampleApplication's onCreate wiring alone is enough for an uncaught exception on
 * another thread to reach the crash log. Robolectric starts that class as the test application.
 */
package com.cmcm.crashhandler.example;

import com.cmcm.crashhandler.Crashes;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApplication.class)
public class ExampleApplicationTest {

    @After
    public void tearDown() {
        // Removes the default handler the example app installed, which would otherwise outlive
        // this test.
        Thread.setDefaultUncaughtExceptionHandler(null);
    }

    @Test
    public void crashInNewThreadIsLoggedThroughTheExampleWiring() throws Exception {
        Crashes.crashInNewThread(new IllegalStateException("example crash"));
        String log = Crashes.readLog(RuntimeEnvironment.getApplication());
        assertTrue(log.contains("java.lang.IllegalStateException: example crash"));
    }
}
