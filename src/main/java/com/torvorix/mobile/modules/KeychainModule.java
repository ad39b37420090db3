/*
 * Connects JavaScript to Android system screens for certificates and to some device checks.
 * install and download each build an intent, record the caller's promise in activityMap under a
 * fresh request code, and start the activity. The shared onActivityResult listener later finds the
 * entry by that code and settles the promise, writing the stored bytes to the chosen document when
 * there are any. The remaining bridge methods act at once: they move the task to the background,
 * open security settings, run a heuristic root check, or list running process names.
 */
package com.torvorix.mobile.modules;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.security.KeyChain;

import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.BaseActivityEventListener;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableArray;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;

public class KeychainModule extends ReactContextBaseJavaModule {

    private ReactApplicationContext reactContext;
    /**
     * This counter is static and so shared across instances; getActivityCode hands out the current
     * value and advances it by one, so the first request uses 0xCCB, the next 0xCCC, and so on.
     */
    private static int nextActivityCode = 0xCCB;
    /**
     * Maps each outstanding request code to its promise and optional bytes; the listener looks
     * entries up by the code that comes back.
     */
    private HashMap<Integer, ActivityData> activityMap = new HashMap<Integer, ActivityData>();

    private static int getActivityCode() {
        return nextActivityCode++;
    }

    private static final String SDK = "sdk";
    private static final String GOOGLE_SDK = "google_sdk";
    private static final int CA_CERT_INSTALL_REQ = 0xCCB;
    private static final int ENABLE_ADMIN_REQ = 0x249C;

    private ActivityEventListener eventListener = new BaseActivityEventListener() {
        @Override
        public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
            // Codes that are not in the map belong to other requests and are ignored, so this
            // listener can run alongside other modules' listeners.
            ActivityData ad = activityMap.get(requestCode);
            if (ad == null) {
                return;
            }
            Promise promise = ad.promise;
            byte[] bytes = ad.bytes;
            // Cancel is checked first; for download this also covers the user backing out of the
            // file picker.
            if (resultCode == Activity.RESULT_CANCELED) {
                promise.reject("ACTIVITY_CANCELLED", "Cert install cancelled.");
                return;
            } else if (resultCode == Activity.RESULT_OK) {
                // Null bytes marks an install request, which only needs the OK result; non-null
                // bytes mark a download whose content still has to be written.
                if (bytes == null) {
                    promise.resolve(true);
                } else if (data == null) {
                    promise.reject("ACTIVITY_ERROR", "Could not write certificate.");
                } else {
                    // The URI is the document the user created in the picker; the bytes reach it
                    // through the content resolver.
                    Uri uri = data.getData();
                    try (OutputStream out = reactContext.getContentResolver().openOutputStream(uri);
                         BufferedOutputStream bos = new BufferedOutputStream(out)) {
                        bos.write(bytes);
                        bos.flush();
                        bos.close();
                        promise.resolve(true);
                    } catch (IOException ex) {
                        promise.reject("ACTIVITY_ERROR", "Could not write certificate.");
                    }
                }
            } else {
                // Any result code other than OK or cancel is treated as a failure.
                promise.reject("ACTIVITY_ERROR", "Cert install failed.");
            }

        }
    };

    public KeychainModule(ReactApplicationContext reactContext) {
        super(reactContext);

        this.reactContext = reactContext;
        // This registration is what routes activity results to eventListener; without it, install
        // and download promises would never settle.
        this.reactContext.addActivityEventListener(eventListener);

        dpm = (DevicePolicyManager) this.reactContext.getSystemService(
                Context.DEVICE_POLICY_SERVICE);
    }

    private String cert = "-----BEGIN CERTIFICATE-----\n" +
            "MIIE/DCCAuSgAwIBAgIUHr5Gy3UhGhQGxOEifKLRmWGfeb8wDQYJKoZIhvcNAQEN\n" +
            "BQAwFjEUMBIGA1UEAxMLQk5OIFJvb3QgQ0EwHhcNMTkxMTEyMjI0MDAwWhcNMjQx\n" +
            "MTEwMjI0MDAwWjAWMRQwEgYDVQQDEwtCTk4gUm9vdCBDQTCCAiIwDQYJKoZIhvcN\n" +
            "AQEBBQADggIPADCCAgoCggIBALocITdzMkp4OzIPBtedNN1xVn77UVEHx9medkQX\n" +
            "Inj2EHlvP/0YSj34fNk0n2/p3hm0kdlkEt5VDwY+sTAN4pZURBMCYzIHI1WeFJ+S\n" +
            "1mW2m0FKTy/ipfF8UGDTdl/gqyt1Pj11VyTJuIgOVFheBd8E9KQiURSWzp9/Cihq\n" +
            "mNwX1j2lBM5u6xs36t/And2Cf1sHk+qApQZMAY7KK0hIyxscgVPJ5jhuilsdFG1x\n" +
            "0up4q/6yu1Iog8BsyEX6WpkQEs5LhZeNRR+USgTil29slzHG+TNAoWJSbjG+44/9\n" +
            "EazwBEvWS3ehB+Lizu9hmkRRtFFMJ2Ts8T3Vp47u3eZrEVTqrykpUlzs5JfFvr4P\n" +
            "C5eclAq80pkY07j0YCNPhPzKG0zEdJJnKII+NW1tu214uFb5Kszah2tKo1hUBUf7\n" +
            "kQA9AIbASQnQ0u2Fqnxox0RK64q7dMIKB5aSwiZE4LihAQhwtbtbD4zNd87Rt5fu\n" +
            "H2amJ8jpzccH7UsGI4HYCwy6TPOOi43SDCAv2hFRShY3a0meQhmxfSe7lwMATrQ0\n" +
            "aEHps+Kc3YUjk053Td3ZAo/foccnyaUFknoC0pT/OU7hw9kGu3B2nnRd2Fw/5btk\n" +
            "XMjTiVo4QB0EnNeKSgz8n2mbk9kXzxF8JgUjRyRRZuwduKGi8u/UAatkweDUueP9\n" +
            "9k0XAgMBAAGjQjBAMA4GA1UdDwEB/wQEAwIBBjAPBgNVHRMBAf8EBTADAQH/MB0G\n" +
            "A1UdDgQWBBRif46pVDQlcUPpyOHg0PKL9kQYpDANBgkqhkiG9w0BAQ0FAAOCAgEA\n" +
            "mgo7TVRHhH9ljRcdTvKe7btNVlezVcKhjd+m87cxKrxL2uToBi+81i1x6qFYewPd\n" +
            "VIKl7PTecoiej5XLLfiGZVbIMNF/4Oz1LOjTzHuSLZJmGjM2r0bhfoXUMMcI6Oq0\n" +
            "FzMS6DUqHK+q9C08w3eXyToQHfhKtpbDZPYnpHCMyAv5bBSTZOj+rn0VUvJOfJlR\n" +
            "p/70og1Y9aVH2gr/lahGaFKiPByYpoRdwIL6Bdrb83XvUh8MS+NRfNa31oAXsiFE\n" +
            "zd4q0BW3KnR42iCTya2jAU3Yj9l3emizowaJjxV55ENkt6yEaUZv72evUOOO8rdt\n" +
            "tLYJNDpXCRsva68tdLE7vDlbcxhdgJvka9uVZRjVn8azPEpQwElDy3F/cBgsIVZ1\n" +
            "XyuaIjFRbYog8wOYw/9Mh0/c6sYGUGCFhNsaUZ4XmAHcF67nbOgRGGYZhVTL8C/R\n" +
            "jzyVeUPUVjps6IM1eWDLPeKKUZtR2T3rDH9IRQBpZg1XLdBiFH6GyJc8Ugfxnrl4\n" +
            "WTYCuM9ShMajBsi9yR+QVi8nkXtGSmEQIz1+GiDM+yImTYI3M1ovzkZUUPveLuR7\n" +
            "BuTfK1zQp5UDBHV7gOVzom/zx4kUdIYlhHHGxMGfzq69xk4fbZhUNhsc9xjZUX/U\n" +
            "B9PUbHWibF0BQP25yHHGgWsPoYAJ9efQscUQC6BQlyA=\n" +
            "-----END CERTIFICATE-----";

    @Override
    public String getName() {
        return "KeychainModule";
    }

    @ReactMethod
    public void sendToBackground(Promise p) {
        Activity currentActivity = reactContext.getCurrentActivity();
        // Passing true lets the task move back even when the current activity is not the root of
        // its task.
        currentActivity.moveTaskToBack(true);
        // The promise resolves right after the request, not after the app has actually left the
        // foreground.
        p.resolve(true);
    }

    @ReactMethod
    public void openSecuritySettings(Promise p) {
        Intent intent = new Intent(Settings.ACTION_SECURITY_SETTINGS);
        // The new-task flag is needed because the activity is started from the application context
        // rather than from an activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        reactContext.startActivity(intent);
        // The promise resolves once the screen is launched; nothing reports when the user comes
        // back.
        p.resolve(true);
    }


    /**
     * The device counts as an emulator when the product name is one of the two SDK names or when
     * no ANDROID_ID is available.
     */
    private boolean isEmulator(Context context) {
        // Android SDK emulator
        boolean isEmu = SDK.equals(Build.PRODUCT) || GOOGLE_SDK.equals(Build.PRODUCT);

        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        isEmu = isEmu || (androidId == null);
        return isEmu;
    }

    @ReactMethod
    public void isRooted(Promise p) {
        // The emulator flag turns off the test-keys and su checks, but the Superuser.apk check
        // applies either way. For example, an emulator with test-keys and /system/xbin/su present
        // but no Superuser.apk resolves false.
        boolean isEmulator = isEmulator(reactContext);

        String buildDetails = Build.TAGS;
        // test-keys in the build tags means the system image was signed with test keys rather than
        // release keys.
        if ((!isEmulator && buildDetails != null && buildDetails.contains("test-keys"))
                || new File("/system/app/Superuser.apk").exists()) {
            p.resolve(true);
            return;
        }

        File file = new File("/system/xbin/su");
        if (!isEmulator && file.exists()) {
            p.resolve(true);
            return;
        }
        p.resolve(false);
    }

    @ReactMethod
    public void getRunningApps(Promise p) {
        ActivityManager am = (ActivityManager) reactContext.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        WritableArray packages = Arguments.createArray();
        // Names are pushed in the order the system returns them, with no filtering or
        // de-duplication.
        for (int i = 0; i < processes.size(); i++) {
            packages.pushString(processes.get(i).processName);
        }
        p.resolve(packages);
    }

    @ReactMethod
    public void install(String label, String cert, String pkcs12, Promise promise) {
        // A code is drawn even when the parameters turn out to be invalid, so rejected calls still
        // use up a number.
        int code = getActivityCode();

        final Intent intent = KeyChain.createInstallIntent();

        // cert wins when both are given. It is sent as the raw bytes of the string in the platform
        // default charset, so it must already be PEM or other text.
        if (cert != null && cert.length() > 0) {
            intent.putExtra(KeyChain.EXTRA_CERTIFICATE, cert.getBytes());
        } else if (pkcs12 != null && pkcs12.length() > 0) {
            // java.util's basic decoder throws IllegalArgumentException on line breaks or on any
            // character outside the base64 alphabet, so pkcs12 must be one unwrapped base64
            // string.
            byte[] pkcs12Bytes = Base64.getDecoder().decode(pkcs12);
            intent.putExtra(KeyChain.EXTRA_PKCS12, pkcs12Bytes);
        } else {
            promise.reject("ACTIVITY_INVALID", "Invalid Parameters");
            return;
        }

        // EXTRA_NAME fills in the name shown in the system install dialog.
        intent.putExtra(KeyChain.EXTRA_NAME, label);

        // The entry is stored before launch so the listener can find it; null bytes tells the
        // listener there is nothing to write.
        activityMap.put(code, new ActivityData(promise, null));
        reactContext.startActivityForResult(intent, code, null);
    }

    @ReactMethod
    public void download(String name, String cert, String pkcs12, Promise promise) {
        int code = getActivityCode();
        final String type;
        byte[] buffer;
        // This follows the same choice as install: a non-empty cert is saved as its text bytes
        // under the CA certificate MIME type; otherwise pkcs12 is decoded and saved as a PKCS#12
        // file.
        if (cert != null && cert.length() > 0) {
            type = "application/x-x509-ca-cert";
            buffer = cert.getBytes();

        } else if (pkcs12 != null && pkcs12.length() > 0) {
            type = "application/x-pkcs12";
            buffer = Base64.getDecoder().decode(pkcs12);
        } else {
            promise.reject("ACTIVITY_INVALID", "Invalid Parameters");
            return;
        }
        // ACTION_CREATE_DOCUMENT lets the user pick where to save; name only suggests the file
        // title.
        final Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType(type);
        intent.putExtra(Intent.EXTRA_TITLE, name);

        // The bytes wait in the map until the picker returns with the target URI.
        activityMap.put(code, new ActivityData(promise, buffer));
        reactContext.startActivityForResult(intent, code, null);
    }

    private DevicePolicyManager dpm;
}
