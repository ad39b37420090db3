/*
 * Makes throwaway certificates with OkHttp's HeldCertificate: one CA per instance, and leaves that
 * it signs for a given host name. It also encodes them in the forms the modules take: the CA as
 * base64 DER, and a leaf with its chain as a base64 PKCS#12 bundle.
 */
package com.torvorix.mobile;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;

import okhttp3.tls.HeldCertificate;

/** Certificates a test makes: a CA, and leaves it signs. */
final class Certs {
    static final String PASSWORD = "bundle-pw";

    /**
     * certificateAuthority(0) allows no intermediate CA below this one.
     */
    final HeldCertificate ca = new HeldCertificate.Builder().certificateAuthority(0).commonName("Test CA").build();

    HeldCertificate leaf(String host) {
        return new HeldCertificate.Builder().signedBy(ca).commonName(host).addSubjectAlternativeName(host).build();
    }

    String caDerBase64() throws Exception {
        return Base64.encodeToString(ca.certificate().getEncoded(), Base64.NO_WRAP);
    }

    /** The leaf's key and chain as a base64 PKCS#12 bundle locked with PASSWORD. */
    String p12Base64(HeldCertificate leaf) throws Exception {
        KeyStore p12 = KeyStore.getInstance("PKCS12");
        p12.load(null, null);
        // The chain puts the leaf first and the CA second, and the bundle test checks element 0.
        p12.setKeyEntry("client", leaf.keyPair().getPrivate(), PASSWORD.toCharArray(),
                new Certificate[]{leaf.certificate(), ca.certificate()});
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        p12.store(out, PASSWORD.toCharArray());
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }
}
