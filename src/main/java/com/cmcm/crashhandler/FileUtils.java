/*
 * Appends text to a file in a given directory, creating the directory first. Failures are logged
 * under the tag cmcm and swallowed rather than thrown, so the caller goes on either way.
 */
package com.cmcm.crashhandler;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

/**
 * writes the crash log
 */

public class FileUtils {

    /**
     * append text to dir/fileName, creating the folder when it is missing
     */
    public static void appendFile(String dir, String fileName, String text) {
        File folder = new File(dir);
        if (!folder.exists() && !folder.mkdirs()) {
            Log.w("cmcm", "FileUtils appendFile can not create " + dir);
            return;
        }
        // The true flag opens the file for appending, so successive reports pile up in one file.
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(new File(folder, fileName), true), "UTF-8")) {
            writer.write(text);
        } catch (Exception e) {
            Log.w("cmcm", "FileUtils appendFile Error  >> " + Log.getStackTraceString(e));
        }
    }
}
