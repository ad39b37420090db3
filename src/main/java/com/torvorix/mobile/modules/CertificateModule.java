/*
 * Exposes four React Native methods that add or delete entries in the Android keystore: a single
 * X.509 certificate under a caller-chosen alias, or the private keys of a PKCS#12 bundle under the
 * fixed alias ClientBundle. Each bridge method hands its work to a private helper that returns a
 * message string. The bridge method then compares that string with an empty string to choose
 * between rejecting with a method-specific code and resolving with "success". Each helper opens
 * and loads the AndroidKeyStore on its own, so no keystore state is kept between calls. Failures
 * are caught inside the helpers rather than thrown across the bridge.
 */
package com.torvorix.mobile.modules;

import android.util.Base64;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import java.io.ByteArrayInputStream;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.util.Enumeration;

public class CertificateModule extends ReactContextBaseJavaModule {

    public CertificateModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        // JavaScript looks the module up by this name.
        return "CertificateModule";
    }

    @ReactMethod
    // Resolves "success" if the certificate was stored, rejects with the error otherwise.
    public void installCertificate(String host, String certString, Promise pr) {
        String errorString = saveCertificateToKeychain(host, certString);
        if (errorString != "") {
            pr.reject("Certificate Install Failed:", errorString);
        } else {
            pr.resolve("success");
        }

    }

    @ReactMethod
    // Resolves "success" if the entry was removed, rejects with the error otherwise.
    public void removeCertificate(String certString, Promise pr) {
        // certString is passed through as the keystore alias to delete; it is not decoded as a
        // certificate.
        String errorString = removeCertificateFromKeychain(certString);
        if (errorString != "") {
            pr.reject("Certificate Removal Failed:", errorString);
        } else {
            pr.resolve("success");
        }
    }

    @ReactMethod
    // Tries to install a bundle with bundleB64 as the base64 bundle, and bundlePassword as the password.
    public void installP12(String bundleB64, String bundlePassword, Promise pr) {
        String errorString = saveBundleToKeychain(bundleB64, bundlePassword);
        if (errorString != "") {
            pr.reject("Bundle Install Failed:", errorString);
        } else {
            pr.resolve("success");
        }
    }

    @ReactMethod
    // Tries to delete the bundle labeled ClientBundle from the Android Keychain
    public void removeP12(Promise pr) {
        String errorString = removeBundlesFromKeychain();
        if (errorString != "") {
            pr.reject("Bundle Removal Failed:", errorString);
        } else {
            pr.resolve("success");
        }
    }

    private String saveCertificateToKeychain(String host, String fullCertificate) {
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            // load(null) must come before any read or write; for AndroidKeyStore no stream or
            // password is needed.
            keyStore.load(null);
            CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
            // The input must be base64 of DER or PEM certificate bytes; decode or parse failures
            // land in the catch and come back as the message.
            byte[] certBytes = Base64.decode(fullCertificate, Base64.DEFAULT);
            // host becomes the alias: an existing certificate entry under it is overwritten, while
            // an alias that already holds a key entry makes this call throw.
            keyStore.setCertificateEntry(host, certificateFactory.generateCertificate(new ByteArrayInputStream(certBytes)));
        } catch (Throwable e) {
            return "Could not save certificate to keystore:" + e;
        }
        return "";
    }

    private String saveBundleToKeychain(String bundleB64, String bundlePassword) {
        try {
            KeyStore p12 = KeyStore.getInstance("pkcs12");
            byte[] p12Bytes = Base64.decode(bundleB64, Base64.DEFAULT);
            // The same password unlocks both the PKCS#12 container and each key inside it.
            p12.load(new ByteArrayInputStream(p12Bytes), bundlePassword.toCharArray());
            Enumeration<String> e = p12.aliases();
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            // Every key entry is written to the same ClientBundle alias, so when there are several
            // keys the last one enumerated is the one kept; certificate-only entries are skipped.
            while (e.hasMoreElements()) {
                String alias = e.nextElement();
                if (p12.isKeyEntry(alias)) {
                    // AndroidKeyStore is given a null key password, and the certificate chain is
                    // stored together with the key.
                    keyStore.setKeyEntry("ClientBundle", p12.getKey(alias, bundlePassword.toCharArray()), null, p12.getCertificateChain(alias));
                }
            }
        } catch (Exception e) {
            // Errors are reported back so the install is rejected.
            return "Could not save bundle to keystore:" + e;
        }
        return "";
    }

    private String removeBundlesFromKeychain() {
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            keyStore.deleteEntry("ClientBundle");
        } catch (Throwable e) {
            return "Could not delete client Bundle:" + e;
        }
        return "";
    }

    private String removeCertificateFromKeychain(String host) {
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            // Any failure, including one from deleteEntry, is reported with the same fixed message
            // and without the exception text.
            keyStore.deleteEntry(host);
        } catch (Throwable e) {
            return "Couldn't load keystore";
        }
        return "";
    }
}
