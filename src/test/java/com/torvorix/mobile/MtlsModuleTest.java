/*
 * Exercises MtlsModule against a local HTTPS server that requires a client certificate. setUp
 * installs two things through CertificateModule before every test: a CA trusted for the name
 * localhost, and a client PKCS#12. Each test then calls get or post with a JsSide.Call as the
 * promise and reads its value, code or message. tearDown removes both the CA and the PKCS#12, so
 * each test installs them afresh.
 */
package com.torvorix.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.facebook.react.bridge.BridgeReactContext;
import com.facebook.react.bridge.JavaOnlyArray;
import com.torvorix.mobile.modules.CertificateModule;
import com.torvorix.mobile.modules.MtlsModule;
import com.torvorix.mobile.stubs.AndroidKeyStoreProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;

public class MtlsModuleTest extends AppTest {
    private final Certs certs = new Certs();
    private final MockWebServer server = new MockWebServer();
    private CertificateModule certificates;
    private MtlsModule mtls;
    private String url;

    @Before
    public void setUp() throws Exception {
        // Registers the stub keystore provider before the modules are built and before
        // installCertificate and installP12 store anything.
        AndroidKeyStoreProvider.install();
        BridgeReactContext context = new BridgeReactContext(RuntimeEnvironment.getApplication());
        certificates = JsSide.module(context, CertificateModule.class);
        mtls = JsSide.module(context, MtlsModule.class);

        // The server presents a leaf for localhost and trusts the test CA, so the client
        // certificate installed below has to chain to that CA to be accepted.
        HandshakeCertificates serverTls = new HandshakeCertificates.Builder()
                .heldCertificate(certs.leaf("localhost"))
                .addTrustedCertificate(certs.ca.certificate())
                .build();
        server.useHttps(serverTls.sslSocketFactory(), false);
        // With client auth required, a client that presents no certificate fails the handshake;
        // withoutTheClientKeyTheRequestRejects depends on this.
        server.requireClientAuth();
        // Port 0 takes any free port. The server binds the loopback address, but the URL names
        // localhost so it matches the server leaf and the CA entry stored under localhost.
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        url = "https://localhost:" + server.getPort() + "/api";

        // The CA is stored under the same host name the URL uses, and the client leaf is packed
        // into a PKCS#12 protected by Certs.PASSWORD.
        certificates.installCertificate("localhost", certs.caDerBase64(), new JsSide.Call());
        certificates.installP12(certs.p12Base64(certs.leaf("client")), Certs.PASSWORD, new JsSide.Call());
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
        // Removes the client key and the CA entry so neither carries over into the next test.
        certificates.removeP12(new JsSide.Call());
        certificates.removeCertificate("localhost", new JsSide.Call());
    }

    @Test
    public void getPresentsTheClientKeyAndReturnsTheBody() throws Exception {
        // The body ends with a newline, but the value compared below has none, so the trailing
        // newline is expected to be dropped.
        server.enqueue(new MockResponse().setBody("line one\nline two\n"));
        JsSide.Call call = new JsSide.Call();
        // Headers go as an array of name/value pairs; the third argument arrives at the server as
        // the Authorization header.
        mtls.get(url, JavaOnlyArray.of(JavaOnlyArray.of("X-Client", "app")), "Bearer t", call);

        // The code is the failure message here, so a rejection shows which error code came back.
        assertNull(call.message, call.code);
        assertEquals("line one\nline two", call.value);
        RecordedRequest request = server.takeRequest();
        assertEquals("Bearer t", request.getHeader("authorization"));
        assertEquals("app", request.getHeader("X-Client"));
        // A non-null peer principal on the server side shows the client presented a certificate
        // during the handshake.
        assertNotNull(request.getHandshake().peerPrincipal());
    }

    @Test
    public void postSendsEscapedStateAndReturnsErrorBodiesAsResults() throws Exception {
        server.enqueue(new MockResponse().setBody("{\"ok\":true}"));
        server.enqueue(new MockResponse().setResponseCode(500).setBody("broken"));
        server.enqueue(new MockResponse().setResponseCode(204));

        JsSide.Call ok = new JsSide.Call();
        // The state string holds quotes and a backslash; the body check expects each one escaped
        // once inside a JSON object under the key state.
        mtls.post(url, JavaOnlyArray.of(JavaOnlyArray.of("X-Client", "app")), null, "say \"hi\" \\ bye", ok);
        assertEquals("{\"ok\":true}", ok.value);
        RecordedRequest request = server.takeRequest();
        assertEquals("{\"state\":\"say \\\"hi\\\" \\\\ bye\"}", request.getBody().readUtf8());
        assertEquals("app", request.getHeader("X-Client"));

        // A 500 response still resolves, with its body "broken" as the value, rather than
        // rejecting.
        JsSide.Call failed = new JsSide.Call();
        mtls.post(url, new JavaOnlyArray(), null, "s", failed);
        assertEquals("broken", failed.value);

        JsSide.Call noContent = new JsSide.Call();
        mtls.post(url, new JavaOnlyArray(), null, "s", noContent);
        // A 204 with no body resolves with an empty string and no error code.
        assertNull(noContent.message, noContent.code);
        assertEquals("", noContent.value);
    }

    @Test
    public void withoutTheClientKeyTheRequestRejects() {
        // With the PKCS#12 removed there is no client key to present, so the required client auth
        // fails and the promise rejects with code MTLS Error.
        certificates.removeP12(new JsSide.Call());
        JsSide.Call call = new JsSide.Call();
        mtls.get(url, new JavaOnlyArray(), null, call);
        assertEquals("MTLS Error", call.code);
    }
}
