/*
 * Builds file names and locations inside the app's private files directory, returned as a File, a
 * Path or a plain string.
 */
package com.torvorix.mobile.servicetunnel;

import android.content.Context;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;

public class BNNFileUtils {
    public static final String DEBUG_FILENAME = "debug.log";
    public static final String CONFIG_EXT = ".conf";
    /**
     * Takes two String.format arguments, and the formatted name ends with the same text as
     * ZIP_EXT.
     */
    public static final String LOG_ARCHIVE_FILENAME = "%s_logs_%s.zip";
    public static final String ZIP_EXT = ".zip";
    public static final String LOG_EXT = ".log";
    public static final int DEBUG_BACKUP_COUNT = 4;


    /**
     * Appends the offset as given, so 2 gives "debug.log.2". Nothing here bounds the offset by
     * DEBUG_BACKUP_COUNT.
     */
    public static String debugFilenameRotated(int offset) {
        return DEBUG_FILENAME + "." + offset;
    }

    public static File fileFor(Context context, String filename) {
        return new File(context.getFilesDir(), filename);
    }


    public static Path pathFor(Context context, String filename) {
        // Joins the directory and the name with a literal slash, so a filename containing its own
        // separators resolves into a subdirectory.
        return Paths.get(context.getFilesDir() + "/" + filename);
    }

    public static String stringPathFor(Context context, String filename) {
        return context.getFilesDir() + "/" + filename;
    }
}
