/*
 * Tests LogModule end to end with the real Timber trees that MainApplication plants. A line logged
 * from JS must land in debug.log inside the archive that getLogLocations builds, and saveFile must
 * copy that archive to a document the user picks. The last test walks through saveFile's reject
 * codes in turn: no current activity, an unknown file name, a cancelled picker and a destination
 * that gives no stream.
 */
package com.torvorix.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.facebook.react.bridge.BridgeReactContext;
import com.torvorix.mobile.modules.LogModule;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class LogModuleTest extends AppTest {
    private BridgeReactContext context;
    private LogModule logs;

    @Before
    public void setUp() {
        context = new BridgeReactContext(RuntimeEnvironment.getApplication());
        logs = JsSide.module(context, LogModule.class);
    }

    @Test
    public void loggedLineReachesTheArchiveThatGetLogLocationsReturns() throws Exception {
        // This call is not awaited; the test expects the line to be in the file by the time the
        // archive is built.
        logs.log("hello from JS", new JsSide.Call());
        JsSide.Call call = new JsSide.Call();
        logs.getLogLocations("logs.zip", call);

        // await idles the main looper until the call settles; the value is the archive's absolute
        // path.
        try (ZipFile zip = new ZipFile((String) call.await().value)) {
            ZipEntry entry = zip.getEntry("debug.log");
            String text = new String(zip.getInputStream(entry).readAllBytes(), StandardCharsets.UTF_8);
            // Zipper stores the log under its bare name, and FileLoggingTree writes the priority
            // letter and tag before the message, which is the text matched here.
            assertTrue(text, text.contains("D/LogModule: hello from JS"));
        }
    }

    @Test
    public void saveFileCopiesTheArchiveToTheChosenDocument() throws Exception {
        Activity activity = JsSide.resumeActivity(context);
        logs.log("saved line", new JsSide.Call());
        // The archive must exist first, because saveFile looks it up by name.
        String archive = archive("logs.zip");
        Uri dest = Uri.parse("content://documents/chosen.zip");
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        // The stream is registered before the picker result arrives, so the module's write has a
        // target.
        shadowOf(context.getContentResolver()).registerOutputStream(dest, written);

        JsSide.Call save = new JsSide.Call();
        logs.saveFile("logs.zip", save);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, started.intent.getAction());
        assertEquals("logs.zip", started.intent.getStringExtra(Intent.EXTRA_TITLE));
        assertEquals("application/zip", started.intent.getType());
        context.onActivityResult(activity, started.requestCode, Activity.RESULT_OK, new Intent().setData(dest));

        // A null code means the call did not reject; if it did, the message is shown.
        assertNull(save.message, save.code);
        // The document's bytes must equal the archive's exactly.
        assertArrayEquals(Files.readAllBytes(new File(archive).toPath()), written.toByteArray());
    }

    @Test
    public void saveFileRejectsWithoutActivityUnknownFileCancelAndUnwritableDestination() throws Exception {
        JsSide.Call noActivity = new JsSide.Call();
        // No activity has been resumed yet, so the call rejects at once.
        logs.saveFile("logs.zip", noActivity);
        assertEquals("NO_ACTIVITY", noActivity.code);

        Activity activity = JsSide.resumeActivity(context);
        JsSide.Call missing = new JsSide.Call();
        // No archive named nothing.zip was ever built.
        logs.saveFile("nothing.zip", missing);
        assertEquals("FILE_NOT_FOUND", missing.code);

        archive("logs.zip");
        JsSide.Call cancelled = new JsSide.Call();
        logs.saveFile("logs.zip", cancelled);
        // This request code is reused for the fourth call below, so the test relies on saveFile
        // using the same code every time.
        int code = shadowOf(activity).getNextStartedActivityForResult().requestCode;
        context.onActivityResult(activity, code, Activity.RESULT_CANCELED, null);
        assertEquals("SAVE_CANCELLED", cancelled.code);

        JsSide.Call failed = new JsSide.Call();
        logs.saveFile("logs.zip", failed);
        Uri nowhere = Uri.parse("content://documents/refused.zip");
        // A supplier that returns null gives the module no output stream, which it reports as
        // SAVE_FAILED.
        shadowOf(context.getContentResolver()).registerOutputStreamSupplier(nowhere, () -> null);
        context.onActivityResult(activity, code, Activity.RESULT_OK, new Intent().setData(nowhere));
        assertEquals("SAVE_FAILED", failed.code);
    }

    private String archive(String name) {
        JsSide.Call call = new JsSide.Call();
        logs.getLogLocations(name, call);
        // Builds the archive and waits for its path.
        return (String) call.await().value;
    }
}
