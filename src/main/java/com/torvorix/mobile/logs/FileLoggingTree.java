/*
 * A Timber tree that writes each log line to the debug file named by BNNFileUtils and rotates that
 * file before a write once it has grown past the limit. log checks the size, calls rotate when
 * needed, then appends one timestamped line with a one-letter priority. rotate shifts the backups
 * from the highest number down.
 */
package com.torvorix.mobile.logs;

import android.content.Context;
import android.util.Log;

import com.torvorix.mobile.servicetunnel.BNNFileUtils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import timber.log.Timber;

/**
 * Appends every Timber line to the app's debug log. Once the log passes MAX_BYTES it becomes
 * debug.log.1, the older copies move up one number, and the copy past DEBUG_BACKUP_COUNT is
 * dropped.
 */
public class FileLoggingTree extends Timber.Tree {
    private static final long MAX_BYTES = 1024 * 1024;
    /**
     * Indexed by the Android priority value: 2 to 7 give V, D, I, W, E and A, and indexes 0 and 1
     * are fillers.
     */
    private static final String PRIORITIES = "??VDIWEA";

    private final Context context;
    /**
     * SimpleDateFormat is not thread-safe; sharing it works only because log is synchronized.
     */
    private final SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);

    public FileLoggingTree(Context context) {
        // The application context is kept, so the tree does not hold an activity alive.
        this.context = context.getApplicationContext();
    }

    /**
     * Synchronized, so lines from several threads neither interleave nor race a rotation.
     */
    @Override
    protected synchronized void log(int priority, String tag, String message, Throwable t) {
        File log = BNNFileUtils.fileFor(context, BNNFileUtils.DEBUG_FILENAME);
        // The size is checked before the write, so the file can pass MAX_BYTES by up to one line
        // before the next call rotates it.
        if (log.length() > MAX_BYTES) {
            rotate(log);
        }
        try (PrintWriter out = new PrintWriter(new FileWriter(log, true))) {
            // A priority at or past the string's length prints '?' instead of throwing.
            char level = priority < PRIORITIES.length() ? PRIORITIES.charAt(priority) : '?';
            out.println(timeFormat.format(new Date()) + " " + level + "/" + tag + ": " + message);
            // Timber has already appended the stack trace to the message when t is given.
        } catch (IOException e) {
            Log.w("FileLoggingTree", "could not write " + log, e);
        }
    }

    private void rotate(File log) {
        File oldest = BNNFileUtils.fileFor(context, BNNFileUtils.debugFilenameRotated(BNNFileUtils.DEBUG_BACKUP_COUNT));
        oldest.delete();
        // The loop counts down so each target is free before it is written; if the count were 3,
        // copy 2 goes to 3 and then copy 1 goes to 2.
        for (int i = BNNFileUtils.DEBUG_BACKUP_COUNT - 1; i >= 1; i--) {
            File from = BNNFileUtils.fileFor(context, BNNFileUtils.debugFilenameRotated(i));
            from.renameTo(BNNFileUtils.fileFor(context, BNNFileUtils.debugFilenameRotated(i + 1)));
        }
        log.renameTo(BNNFileUtils.fileFor(context, BNNFileUtils.debugFilenameRotated(1)));
    }
}
