/*
 * Builds a zip of the debug log files so they can be exported. zip names and opens the archive,
 * and add writes one file as one entry. Files that do not exist are skipped, so the archive holds
 * whichever copies exist, possibly none.
 */
package com.torvorix.mobile.logs;

import android.content.Context;

import com.torvorix.mobile.servicetunnel.BNNFileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import timber.log.Timber;

/**
 * Packs the debug log and its rotated copies into one archive in the files directory.
 */
public class Zipper {

    /**
     * Writes fileName in the files directory as a zip of the debug log and those of its rotated
     * copies that exist, and returns the archive's path.
     */
    public String zip(Context context, String fileName) {
        File archive = BNNFileUtils.fileFor(context, fileName);
        // Opening the stream truncates any earlier archive with the same name.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(archive))) {
            add(zip, BNNFileUtils.fileFor(context, BNNFileUtils.DEBUG_FILENAME));
            for (int i = 1; i <= BNNFileUtils.DEBUG_BACKUP_COUNT; i++) {
                add(zip, BNNFileUtils.fileFor(context, BNNFileUtils.debugFilenameRotated(i)));
            }
        } catch (IOException e) {
            // A write error is only logged and the path is still returned, so callers can receive
            // a partial archive.
            Timber.tag("Zipper").w(e, "could not write %s", archive);
        }
        return archive.getAbsolutePath();
    }

    private void add(ZipOutputStream zip, File file) throws IOException {
        if (!file.exists()) return;
        // Entries use bare file names, so the archive has no folders.
        zip.putNextEntry(new ZipEntry(file.getName()));
        Files.copy(file.toPath(), zip);
        zip.closeEntry();
    }
}
