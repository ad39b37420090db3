/*
 * Tests CertificateModule against the fake Android keystore. It covers installing and removing a
 * host certificate under its host name, installing and removing the client bundle under the alias
 * ClientBundle, and the reject codes for bad input. Each test checks the result through its own
 * handle to that keystore, so it sees what the module stored.
 */
package com.torvorix.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.facebook.react.bridge.BridgeReactContext;
import com.torvorix.mobile.modules.CertificateModule;
import com.torvorix.mobile.stubs.AndroidKeyStoreProvider;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.security.KeyStore;

import okhttp3.tls.HeldCertificate;

public class CertificateModuleTest extends AppTest {
    private final Certs certs = new Certs();
    private CertificateModule module;
    private KeyStore device;

    @Before
    public void setUp() throws Exception {
        // The provider is installed before the module is made, so both the module and the test can
        // open the "AndroidKeyStore" type.
        AndroidKeyStoreProvider.install();
        module = JsSide.module(new BridgeReactContext(RuntimeEnvironment.getApplication()), CertificateModule.class);
        device = KeyStore.getInstance("AndroidKeyStore");
        // Loading with null opens this keystore type; no file or password is involved.
        device.load(null);
    }

    @Test
    public void installAndRemoveHostCertificate() throws Exception {
        JsSide.Call install = new JsSide.Call();
        module.installCertificate("api.example.test", certs.caDerBase64(), install);
        assertEquals("success", install.value);
        // The host name serves as the alias, so the certificate reads back under it.
        assertEquals(certs.ca.certificate(), device.getCertificate("api.example.test"));

        JsSide.Call remove = new JsSide.Call();
        module.removeCertificate("api.example.test", remove);
        assertEquals("success", remove.value);
        assertFalse(device.containsAlias("api.example.test"));
    }

    @Test
    public void installAndRemoveClientBundle() throws Exception {
        HeldCertificate client = certs.leaf("client");
        JsSide.Call install = new JsSide.Call();
        module.installP12(certs.p12Base64(client), Certs.PASSWORD, install);
        assertEquals("success", install.value);
        assertTrue(device.isKeyEntry("ClientBundle"));
        // The key reads back with a null password, and the chain's first element is the leaf, not
        // the CA.
        assertEquals(client.keyPair().getPrivate(), device.getKey("ClientBundle", null));
        assertEquals(client.certificate(), device.getCertificateChain("ClientBundle")[0]);

        JsSide.Call remove = new JsSide.Call();
        module.removeP12(remove);
        assertEquals("success", remove.value);
        assertFalse(device.containsAlias("ClientBundle"));
    }

    @Test
    public void badCertificateAndWrongBundlePasswordAreRejected() throws Exception {
        JsSide.Call badCert = new JsSide.Call();
        module.installCertificate("host", "bm90IGEgY2VydA==", badCert);
        // The base64 text is not a valid certificate, so the install rejects with this code.
        assertEquals("Certificate Install Failed:", badCert.code);

        JsSide.Call wrongPassword = new JsSide.Call();
        module.installP12(certs.p12Base64(certs.leaf("client")), "wrong", wrongPassword);
        assertEquals("Bundle Install Failed:", wrongPassword.code);
        assertNull(wrongPassword.value);
        // A bundle that fails to unlock leaves no entry behind.
        assertFalse(device.containsAlias("ClientBundle"));
    }
}
