package com.torvorix.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.wireguard.crypto.KeyPair;

import org.junit.Test;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okio.ByteString;

public class WebTunnelTest extends TunnelTest {
    /**
     * The name the server's leaf certificate is issued for; the first test expects the tunnel to
     * request exactly this name.
     */
    private static final String SNI = "webtunnel.org.cse-internal";
    private final Certs certs = new Certs();
    /**
     * Each call makes a fresh key pair, so every config carries its own private key for tunnel st.
     */
    private String tier() {
        return f.config("st", 0, new KeyPair().getPrivateKey().toBase64(), f.tier("127.0.0.1"));
    }

    private void setWebTunnel(String p12) throws Exception {
        // A password is passed only with a bundle; passing a null bundle clears the password too.
        String password = p12 == null ? null : Certs.PASSWORD;
        assertEquals(0, f.errorCode(p -> tunnel.setWebTunnel(true, "org", p12, password, certs.ca.certificatePem(), p)));
    }

    /**
     * Server side TLS for SNI, recording each requested server name. TLS here is Conscrypt's,
     * whose sessions give the name through their own getRequestedServerName().
     */
    private SSLSocketFactory serverTls(List<String> serverNames) throws Exception {
        // Presents the leaf for SNI and trusts the test CA, so client certificates signed by that
        // CA pass requireClientAuth.
        SSLSocketFactory tls = new HandshakeCertificates.Builder().heldCertificate(certs.leaf(SNI))
                .addTrustedCertificate(certs.ca.certificate()).build().sslSocketFactory();
        // Looked up once, before any socket exists; without Conscrypt on the classpath this throws
        // and the test fails before the server starts.
        Method requestedServerName = Class.forName("org.conscrypt.ConscryptSession").getMethod("getRequestedServerName");
        requestedServerName.setAccessible(true);
        return new SSLSocketFactory() {
            @Override
            public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
                SSLSocket socket = (SSLSocket) tls.createSocket(s, host, port, autoClose);
                socket.addHandshakeCompletedListener(e -> {
                    try {
                        serverNames.add((String) requestedServerName.invoke(e.getSession()));
                    } catch (ReflectiveOperationException notConscrypt) {
                        // A session that is not Conscrypt's fails the test instead of silently
                        // recording nothing.
                        throw new AssertionError(notConscrypt);
                    }
                });
                return socket;
            }

            @Override public String[] getDefaultCipherSuites() { return tls.getDefaultCipherSuites(); }
            @Override public String[] getSupportedCipherSuites() { return tls.getSupportedCipherSuites(); }
            @Override public Socket createSocket(String h, int p) throws IOException { return tls.createSocket(h, p); }
            @Override public Socket createSocket(String h, int p, InetAddress a, int lp) throws IOException { return tls.createSocket(h, p, a, lp); }
            @Override public Socket createSocket(InetAddress h, int p) throws IOException { return tls.createSocket(h, p); }
            @Override public Socket createSocket(InetAddress h, int p, InetAddress a, int lp) throws IOException { return tls.createSocket(h, p, a, lp); }
        };
    }

    @Test
    public void datagramsCrossTheWebSocketBothWays() throws Exception {
        // Copy-on-write lists, because server threads append to them while the test thread polls
        // them.
        List<ByteString> received = new CopyOnWriteArrayList<>();
        List<String> closed = new CopyOnWriteArrayList<>();
        List<String> serverNames = new CopyOnWriteArrayList<>();
        try (MockWebServer accessTier = new MockWebServer()) {
            accessTier.useHttps(serverTls(serverNames), false);
            accessTier.requireClientAuth();
            // One queued upgrade: each binary message is recorded and answered with 60 zero bytes,
            // which the tunnel should then count as rx.
            accessTier.enqueue(new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
                @Override
                public void onMessage(WebSocket webSocket, ByteString bytes) {
                    received.add(bytes);
                    webSocket.send(ByteString.of(new byte[60]));
                }

                @Override
                public void onClosing(WebSocket webSocket, int code, String reason) {
                    closed.add("closing " + code);
                    // Completes the close handshake so that the client's close can finish.
                    webSocket.close(1000, null);
                }
            }));
            accessTier.start(InetAddress.getByName("127.0.0.1"), 443);

            setWebTunnel(certs.p12Base64(certs.leaf("device")));
            f.reportNetwork();
            assertEquals(0, f.errorCode(p -> tunnel.setConfig(tier(), p)));
            f.startConfigured("st");

            JsSide.until(() -> !received.isEmpty());
            assertEquals(148, received.get(0).size());
            JsSide.until(() -> f.call(p -> tunnel.getTunnelStatus("st", p)).getAsJsonObject("data").get("rx").getAsLong() == 60);
            RecordedRequest upgrade = accessTier.takeRequest();
            assertEquals("/ws", upgrade.getPath());
            // A peer principal shows that the client presented its device certificate.
            assertNotNull(upgrade.getHandshake().peerPrincipal());
            assertEquals(List.of(SNI), serverNames);

            // Stopping the tunnel should close the WebSocket with the normal close code 1000.
            assertEquals(0, f.errorCode(p -> tunnel.stopTunnel("st", p)));
            JsSide.until(() -> !closed.isEmpty());
            assertEquals("closing 1000", closed.get(0));
        }
    }

    @Test
    public void setWebTunnelStaysInForceForALaterModuleUntilTurnedOff() throws Exception {
        // Set through f's module, then checked through a module created afterwards.
        setWebTunnel(certs.p12Base64(certs.leaf("device")));
        try (TunnelFixture later = new TunnelFixture(); DatagramSocket loopbackEndpoint = TunnelFixture.webTunnelPort()) {
            assertEquals(0, later.errorCode(p -> later.tunnel.setConfig(tier(), p)));
            later.startConfigured("st");
            TunnelFixture.assertDatagramArrives(loopbackEndpoint);
            assertEquals(0, later.errorCode(p -> later.tunnel.stopTunnel("st", p)));

            // Once the setting is off, a restart must still show bytes received.
            assertEquals(0, later.errorCode(p -> later.tunnel.setWebTunnel(false, null, null, null, null, p)));
            later.startConfigured("st");
            JsSide.until(() -> later.call(p -> later.tunnel.getTunnelStatus("st", p)).getAsJsonObject("data").get("rx").getAsLong() > 0);
        }
    }

    @Test
    public void withoutANetworkOrABundleNoBridgeStartsAndTheTunnelStillDoes() throws Exception {
        setWebTunnel(certs.p12Base64(certs.leaf("device")));
        assertEquals(0, f.errorCode(p -> tunnel.setConfig(tier(), p)));
        f.startConfigured("st");
        // Binding 55820 throws if anything holds the port, so success shows no bridge is listening
        // there; the socket is closed at once to free it again.
        new DatagramSocket(55820, InetAddress.getByName("127.0.0.1")).close();
        assertEquals(0, f.errorCode(p -> tunnel.stopTunnel("st", p)));

        // Second case: a network is reported now, but there is no bundle.
        setWebTunnel(null);
        f.reportNetwork();
        f.startConfigured("st");
        new DatagramSocket(55820, InetAddress.getByName("127.0.0.1")).close();
        assertTrue(f.call(p -> tunnel.isTunnelStarted("st", p)).get("data").getAsBoolean());
    }
}
