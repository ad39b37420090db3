/*
 * Combines several X509 trust managers into one that accepts a certificate chain as soon as any of
 * them accepts it. getTrustManagers builds the usual list with x509TrustManager: the platform's
 * default manager first, then one made from a keystore. Both check methods go through checkAny,
 * which tries the managers in list order and stops at the first success. getAcceptedIssuers joins
 * every manager's issuers. The list is kept as given and the class never changes it.
 */
package com.torvorix.mobile;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Trusts a chain when the platform's default trust manager or one built from the given keystore
 * (the host certificates CertificateModule stores) trusts it.
 */
public class CompositeX509TrustManager implements X509TrustManager {
    /**
     * checkAny tries the managers in this order and getAcceptedIssuers joins them in this order;
     * the constructor stores the reference it receives.
     */
    private final List<X509TrustManager> trustManagers;

    public CompositeX509TrustManager(List<X509TrustManager> trustManagers) {
        this.trustManagers = trustManagers;
    }

    /**
     * The platform's trust manager (a null keystore) comes first, then the keystore's.
     */
    public static TrustManager[] getTrustManagers(KeyStore keyStore) throws GeneralSecurityException {
        List<X509TrustManager> managers = new ArrayList<>();
        managers.add(x509TrustManager(null));
        managers.add(x509TrustManager(keyStore));
        // The array holds only the composite, so whoever uses it consults both sources through one
        // manager.
        return new TrustManager[]{new CompositeX509TrustManager(managers)};
    }

    /**
     * The default algorithm's X509 trust manager for keyStore; a null keyStore gives the
     * platform's.
     */
    public static X509TrustManager x509TrustManager(KeyStore keyStore) throws GeneralSecurityException {
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init(keyStore);
        // A factory can return managers of several kinds; the first X509 one is taken and the rest
        // are ignored.
        for (TrustManager tm : factory.getTrustManagers()) {
            if (tm instanceof X509TrustManager) return (X509TrustManager) tm;
        }
        throw new GeneralSecurityException("No X509TrustManager for " + keyStore);
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        checkAny(tm -> tm.checkClientTrusted(chain, authType));
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        checkAny(tm -> tm.checkServerTrusted(chain, authType));
    }

    private interface Check {
        void check(X509TrustManager tm) throws CertificateException;
    }

    /**
     * Passes when any one manager passes; otherwise throws the last manager's refusal.
     */
    private void checkAny(Check check) throws CertificateException {
        // With the order from getTrustManagers, a chain that both managers refuse surfaces the
        // keystore manager's exception, not the platform's.
        CertificateException last = null;
        for (X509TrustManager tm : trustManagers) {
            try {
                check.check(tm);
                // The first acceptance ends the search, so later managers are not asked.
                return;
            } catch (CertificateException e) {
                last = e;
            }
        }
        throw last;
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        List<X509Certificate> issuers = new ArrayList<>();
        for (X509TrustManager tm : trustManagers) {
            // Issuers are not de-duplicated, so one trusted by both managers appears twice.
            issuers.addAll(Arrays.asList(tm.getAcceptedIssuers()));
        }
        return issuers.toArray(new X509Certificate[0]);
    }
}
