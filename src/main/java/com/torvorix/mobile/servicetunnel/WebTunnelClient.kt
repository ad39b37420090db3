/*
 * Opens and closes one mutual-TLS WebSocket and carries datagrams over it. start builds the client
 * key managers from the bundle and a trust store that holds only the given CA. It then connects
 * through OkHttp, with a DNS override that maps the server name to the gateway address, and passes
 * each received frame to the callback. send and stop act on the socket that start stored and do
 * nothing before start or after stop. Errors, whether during setup or later, are only logged.
 */
package com.torvorix.mobile.servicetunnel

import android.net.Network
import android.util.Base64
import com.torvorix.mobile.CompositeX509TrustManager
import java.io.ByteArrayInputStream
import java.net.InetAddress
import java.security.KeyStore
import java.security.cert.CertificateFactory
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import okhttp3.Dns
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import okio.ByteString.Companion.toByteString
import timber.log.Timber

/**
 * One WebSocket over mutual TLS to an access tier: wss://<bgatewayIP>:443/ws, with [sniHost] as the
 * TLS server name and certificate host name. The client key and chain come from the PKCS#12
 * bundle [p12] (base64, password [pw]); the server must chain to the PEM CA [ca]. Sockets come
 * from [underlying], so the link bypasses the tunnel. Each binary message is one datagram.
 */
class WebTunnelClient(
    private val bgatewayIP: String,
    private val sniHost: String,
    private val p12: String,
    private val pw: String,
    private val ca: String,
    private val underlying: Network,
) {
    /**
     * start and stop write this field and send reads it, and these can run on different threads;
     * null means not started, or stopped.
     */
    @Volatile private var webSocket: WebSocket? = null

    fun start(onFrame: (ByteArray) -> Unit) {
        try {
            val keyStore = KeyStore.getInstance("PKCS12")
            keyStore.load(ByteArrayInputStream(Base64.decode(p12, Base64.DEFAULT)), pw.toCharArray())
            val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
            // The same password unlocks both the bundle and the key inside it.
            kmf.init(keyStore, pw.toCharArray())

            val trustStore = KeyStore.getInstance(KeyStore.getDefaultType())
            // Loading with nulls creates an empty store, so the CA added next is the only trust
            // anchor.
            trustStore.load(null, null)
            trustStore.setCertificateEntry("ca", CertificateFactory.getInstance("X.509")
                .generateCertificate(ByteArrayInputStream(ca.toByteArray())))
            // This is the single-store manager, not the composite, so certificates that chain only
            // to platform CAs are refused.
            val trustManager = CompositeX509TrustManager.x509TrustManager(trustStore)

            val tls = SSLContext.getInstance("TLS")
            tls.init(kmf.keyManagers, arrayOf(trustManager), null)

            // The URL names sniHost, so OkHttp sends it as the server name and checks the
            // certificate against it; the lookup of that name gives the access tier's address.
            val client = OkHttpClient.Builder()
                .socketFactory(underlying.socketFactory)
                .sslSocketFactory(tls.socketFactory, trustManager)
                .dns(object : Dns {
                    // Only the server name is redirected to the gateway address; any other host
                    // name resolves through the system.
                    override fun lookup(hostname: String): List<InetAddress> =
                        if (hostname == sniHost) listOf(InetAddress.getByName(bgatewayIP))
                        else Dns.SYSTEM.lookup(hostname)
                })
                .build()
            val request = Request.Builder().url("wss://$sniHost:443/ws").build()
            // newWebSocket returns before the handshake finishes; a later failure arrives in
            // onFailure.
            webSocket = client.newWebSocket(request, object : WebSocketListener() {
                override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
                    onFrame(bytes.toByteArray())
                }

                override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                    // A failure is only logged; the field keeps the failed socket until stop
                    // clears it.
                    Timber.tag("WebTunnel").w(t, "[WebTunnel] wss://%s:443/ws failed", bgatewayIP)
                }
            })
        } catch (e: Exception) {
            Timber.tag("WebTunnel").e(e, "[WebTunnel] could not start wss://%s:443/ws", bgatewayIP)
        }
    }

    /** Sends one datagram as one binary message; dropped when the link is not open. */
    fun send(bytes: ByteArray) {
        webSocket?.send(bytes.toByteString())
    }

    fun stop() {
        // Code 1000 is a normal closure; clearing the field makes later sends do nothing.
        webSocket?.close(1000, null)
        webSocket = null
    }
}
