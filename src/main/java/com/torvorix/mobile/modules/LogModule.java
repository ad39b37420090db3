/*
 * Gives JavaScript access to app logging and lets the user export a file from the app's internal
 * storage. log writes a message through Timber under the module's name, and getLogLocations passes
 * a file name to Zipper and resolves with the path it returns. saveFile and the activity listener
 * work as a pair. saveFile checks that the file exists, stores the promise and file name in
 * fields, and opens a create-document picker; the listener takes those fields back when the
 * SAVE_FILE_REQUEST result arrives and copies the file to the chosen location. Only one save can
 * be pending at a time, since a new call replaces the stored promise and name.
 */
package com.torvorix.mobile.modules;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.torvorix.mobile.logs.BNNLogger;
import com.torvorix.mobile.logs.Zipper;
import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.BaseActivityEventListener;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;

import timber.log.Timber;

public class LogModule extends ReactContextBaseJavaModule {
    private final ReactApplicationContext context;

    public LogModule(ReactApplicationContext context) {
        super(context);
        this.context = context;
        // Without this registration the picker result would never reach the listener, and saveFile
        // promises would stay unsettled.
        this.context.addActivityEventListener(this.activityEventListener);
    }

    @Override
    public String getName() {
        return "LogModule";
    }

    @ReactMethod
    public void getLogLocations(String fileName, Promise promise) {
        // Entry and exit are logged around the zip call, and the exit log carries the resulting
        // path.
        Timber.tag(getName()).d(BNNLogger.entryLog("getLogLocations", fileName));
        String fileZippedPath = new Zipper().zip(context, fileName);
        Timber.tag(getName()).d(BNNLogger.exitLog("getLogLocations", fileZippedPath));
        promise.resolve(fileZippedPath);
    }

    @ReactMethod
    public void log(String message, Promise promise) {
        Timber.tag(getName()).d(message);
        // Resolves with null once the message has been handed to Timber.
        promise.resolve(null);
    }

    private static final int SAVE_FILE_REQUEST = 4123;
    /**
     * Set by saveFile and cleared by the listener or by a failed launch; null means no save is
     * waiting.
     */
    private Promise saveFilePromise;
    private String pendingSaveFileName;

    private final ActivityEventListener activityEventListener = new BaseActivityEventListener() {

        @Override
        public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
            // Other request codes are left for other listeners.
            if (requestCode == SAVE_FILE_REQUEST) {
                Promise promise = saveFilePromise;
                String fileName = pendingSaveFileName;
                // The fields are cleared before any outcome is handled, so a later result for the
                // same code finds nothing and a new save can start cleanly.
                saveFilePromise = null;
                pendingSaveFileName = null;

                // A result with no pending promise, for example one already handled, is dropped.
                if (promise == null) return;

                if (resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
                    try {
                        // The source is looked up again in the files directory because saveFile
                        // stored only the name.
                        File source = new File(context.getFilesDir(), fileName);
                        Uri destUri = data.getData();

                        try (InputStream inputStream = new FileInputStream(source);
                             OutputStream outputStream = context.getContentResolver()
                                     .openOutputStream(destUri)) {

                            // openOutputStream can return null when the provider fails; returning
                            // here skips the resolve below, while the input stream is still
                            // closed.
                            if (outputStream == null) {
                                promise.reject("SAVE_FAILED", "Could not open destination");
                                return;
                            }

                            // The copy goes in 8 KB chunks. read returns -1 at end of file and may
                            // fill less than the whole buffer, so only the bytes actually read are
                            // written.
                            byte[] buffer = new byte[8192];
                            int read;
                            while ((read = inputStream.read(buffer)) != -1) {
                                outputStream.write(buffer, 0, read);
                            }
                        }

                        promise.resolve(null);

                    } catch (Exception e) {
                        // Any failure, including a source file deleted since saveFile checked it,
                        // becomes SAVE_FAILED with the exception message.
                        promise.reject("SAVE_FAILED", e.getMessage());
                    }
                } else {
                    // A non-OK result and a missing URI are both reported as cancelled.
                    promise.reject("SAVE_CANCELLED", "Save was cancelled");
                }
            }
        }
    };

    @ReactMethod
    public void saveFile(String fileName, Promise promise) {
        // The picker must be launched from an activity, so calls made without one are rejected at
        // once.
        Activity activity = getCurrentActivity();

        if (activity == null) {
            promise.reject("NO_ACTIVITY", "No current activity");
            return;
        }

        // fileName is taken relative to the app's internal files directory.
        File source = new File(context.getFilesDir(), fileName);
        if (!source.exists()) {
            promise.reject("FILE_NOT_FOUND", "File not found: " + fileName);
            return;
        }

        // State is stored before launching so the listener can find it when the result comes back.
        this.saveFilePromise = promise;
        this.pendingSaveFileName = fileName;

        // The picker is always offered the zip MIME type, whatever the file holds.
        String mimeType = "application/zip";

        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType(mimeType)
                .putExtra(Intent.EXTRA_TITLE, fileName);

        try {
            activity.startActivityForResult(intent, SAVE_FILE_REQUEST);
        } catch (Exception e) {
            // If the launch fails no result will come back, so the pending state is cleared here.
            this.saveFilePromise = null;
            this.pendingSaveFileName = null;
            promise.reject("SAVE_FAILED", e.getMessage());
        }
    }

}
