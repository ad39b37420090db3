/*
 * Tests KeychainModule through Robolectric shadows. Each test calls a module method with a
 * recording promise, then checks the intent the method started, the shadow state it changed and
 * how the promise settled. Methods that launch an activity for a result settle only when the
 * context delivers onActivityResult with the matching request code. The tests cover opening
 * settings, moving the task back, the root check, the process list, installing a certificate or
 * bundle, and download.
 */
package com.torvorix.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.security.KeyChain;

import com.facebook.react.bridge.BridgeReactContext;
import com.facebook.react.bridge.ReadableArray;
import com.torvorix.mobile.modules.KeychainModule;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;

import java.io.ByteArrayOutputStream;
import java.util.Base64;
import java.util.List;

public class KeychainModuleTest extends AppTest {
    private Application app;
    private BridgeReactContext context;
    private KeychainModule module;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        context = new BridgeReactContext(app);
        // The module comes from the app's package, as the JS side would receive it.
        module = JsSide.module(context, KeychainModule.class);
    }

    @Test
    public void openSecuritySettingsAndSendToBackground() {
        JsSide.Call open = new JsSide.Call();
        module.openSecuritySettings(open);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_SECURITY_SETTINGS, started.getAction());
        // With no current activity the settings screen is started from the application, and
        // Android requires NEW_TASK for a start from a non-activity context.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertEquals(true, open.value);

        // sendToBackground acts on the current activity, so one is resumed first.
        Activity activity = JsSide.resumeActivity(context);
        JsSide.Call back = new JsSide.Call();
        module.sendToBackground(back);
        assertTrue(shadowOf(activity).isTaskMovedToBack());
        assertEquals(true, back.value);
    }

    @Test
    public void isRootedOnlyWithTestKeysOnADeviceWithAnAndroidId() {
        JsSide.Call plain = new JsSide.Call();
        module.isRooted(plain);
        // With the default build tags the check resolves false.
        assertEquals(false, plain.value);

        ShadowBuild.setTags("test-keys");
        JsSide.Call emulator = new JsSide.Call();
        module.isRooted(emulator);
        // The test-keys tag alone is not enough; while ANDROID_ID is unset the test expects false.
        assertEquals(false, emulator.value);

        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        JsSide.Call device = new JsSide.Call();
        module.isRooted(device);
        // With both the tag and an ANDROID_ID set, the check resolves true.
        assertEquals(true, device.value);
    }

    @Test
    public void getRunningAppsListsProcessNames() {
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
        info.processName = "com.example.other";
        // The shadow activity manager reports only this one process.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(List.of(info));
        JsSide.Call call = new JsSide.Call();
        module.getRunningApps(call);
        // The names come back as a React ReadableArray.
        ReadableArray names = (ReadableArray) call.value;
        assertEquals(1, names.size());
        assertEquals("com.example.other", names.getString(0));
    }

    @Test
    public void installStartsTheKeyChainInstallerAndSettlesByRequestCode() {
        Activity activity = JsSide.resumeActivity(context);
        JsSide.Call cert = new JsSide.Call();
        // PEM text with no bundle: the text's bytes go in as the certificate extra and the label
        // as the name.
        module.install("My CA", "PEM TEXT", null, cert);
        ShadowActivity.IntentForResult certStarted = shadowOf(activity).getNextStartedActivityForResult();
        assertArrayEquals("PEM TEXT".getBytes(), certStarted.intent.getByteArrayExtra(KeyChain.EXTRA_CERTIFICATE));
        assertEquals("My CA", certStarted.intent.getStringExtra(KeyChain.EXTRA_NAME));

        JsSide.Call bundle = new JsSide.Call();
        // A bundle with no PEM: the base64 is decoded and passed as the PKCS#12 extra.
        module.install("Client", null, Base64.getEncoder().encodeToString(new byte[]{1, 2, 3}), bundle);
        ShadowActivity.IntentForResult bundleStarted = shadowOf(activity).getNextStartedActivityForResult();
        assertArrayEquals(new byte[]{1, 2, 3}, bundleStarted.intent.getByteArrayExtra(KeyChain.EXTRA_PKCS12));

        // The results arrive in reverse order, and each one settles only the call whose request
        // code it carries, so the two installs must have different codes.
        context.onActivityResult(activity, bundleStarted.requestCode, Activity.RESULT_CANCELED, null);
        assertEquals("ACTIVITY_CANCELLED", bundle.code);
        context.onActivityResult(activity, certStarted.requestCode, Activity.RESULT_OK, null);
        // A cancelled result rejects with a code, and OK resolves true.
        assertEquals(true, cert.value);

        JsSide.Call invalid = new JsSide.Call();
        module.install("Nothing", "", null, invalid);
        // With empty PEM text and no bundle, the call rejects with this code.
        assertEquals("ACTIVITY_INVALID", invalid.code);
    }

    @Test
    public void downloadWritesTheBytesToTheChosenDocument() {
        Activity activity = JsSide.resumeActivity(context);
        JsSide.Call call = new JsSide.Call();
        // The base64 payload is decoded and kept until the user picks a destination.
        module.download("bundle.p12", null, Base64.getEncoder().encodeToString(new byte[]{7, 8, 9}), call);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, started.intent.getAction());
        assertEquals("application/x-pkcs12", started.intent.getType());
        assertEquals("bundle.p12", started.intent.getStringExtra(Intent.EXTRA_TITLE));

        Uri dest = Uri.parse("content://documents/bundle.p12");
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        // Registering a stream for the URI lets the shadow resolver capture what the module writes
        // there.
        shadowOf(app.getContentResolver()).registerOutputStream(dest, written);
        context.onActivityResult(activity, started.requestCode, Activity.RESULT_OK, new Intent().setData(dest));
        assertEquals(true, call.value);
        // The document receives the decoded bytes, not the base64 text.
        assertArrayEquals(new byte[]{7, 8, 9}, written.toByteArray());
    }
}
