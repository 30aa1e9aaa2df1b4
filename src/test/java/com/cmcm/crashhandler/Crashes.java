/*
 * Test helper that throws an exception on a new thread and joins it, so the default
 * uncaught-exception handler has finished before the caller continues. It then reads the log that
 * the handlers under test write below the app's external files directory.
 */
package com.cmcm.crashhandler;

import android.content.Context;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * test helper: crashes a thread and reads the crash log that the tests' handlers write
 */

public final class Crashes {

    public static final String LOG_PATH = "/crash";

    public static final String LOG_NAME = "crash.log";

    public static void crashInNewThread(final RuntimeException e) throws InterruptedException {
        Thread thread = new Thread(() -> {
            throw e;
        });
        thread.start();
        thread.join();
    }

    public static String readLog(Context context) throws Exception {
        File log = new File(context.getExternalFilesDir(null), LOG_PATH + "/" + LOG_NAME);
        // A missing file reads as an empty string.
        return log.exists() ? new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8) : "";
    }
}
