package com.torvorix.mobile.servicetunnel

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.SocketAddress
import timber.log.Timber

/**
 * Connects WireGuard (which speaks UDP) to a [WebTunnelClient].
 *
 * We treat a single loopback UDP flow as the "connected peer": every datagram
 * from WireGuard updates the remembered sender address, and outbound frames
 * get sent back to that address.
 */
class WebTunnelBridge(
    private val shimPort: Int,
    private val client: WebTunnelClient,
) {
    @Volatile private var running = false
    private var socket: DatagramSocket? = null
    private var thread: Thread? = null
    /**
     * Written by the receive thread and read in the client callback. Frames that arrive before the
     * first WireGuard datagram are dropped.
     */
    @Volatile private var wgAddr: SocketAddress? = null

    fun start() {
        running = true

        // Bind the loopback UDP endpoint.
        val sock = try {
            DatagramSocket(InetSocketAddress(InetAddress.getByName("127.0.0.1"), shimPort))
        } catch (e: Exception) {
            Timber.tag("WebTunnel").e(e, "[WebTunnel] failed to bind loopback 127.0.0.1:%d", shimPort)
            running = false
            return
        }
        socket = sock

        // From the client side: frames from the peer -> write back to WG.
        client.start { frame ->
            val dest = wgAddr ?: return@start
            try {
                val pkt = DatagramPacket(frame, frame.size, dest)
                sock.send(pkt)
            } catch (e: Exception) {
                Timber.tag("WebTunnel").w(e, "[WebTunnel] wg send failed")
            }
        }

        // From WG: datagrams -> framed to the peer.
        val t = Thread({
            // 65535 bytes holds the largest possible UDP datagram.
            val buf = ByteArray(65535)
            while (running) {
                try {
                    val pkt = DatagramPacket(buf, buf.size)
                    sock.receive(pkt)
                    wgAddr = pkt.socketAddress
                    // buf is reused on every pass, so only the received length is copied out
                    // before the next receive overwrites it.
                    client.send(pkt.data.copyOf(pkt.length))
                } catch (e: Exception) {
                    // Receive errors are logged only while running, since closing the socket in
                    // stop() throws here.
                    if (running) Timber.tag("WebTunnel").w(e, "[WebTunnel] loopback recv failed")
                }
            }
        }, "webtunnel-bridge")
        t.start()
        thread = t

        Timber.tag("WebTunnel").i("[WebTunnel] bridge listening on 127.0.0.1:%d", shimPort)
    }

    fun stop() {
        running = false
        // Closing the socket makes the blocked receive throw, which lets the loop see running ==
        // false and end.
        socket?.close()
        socket = null
        client.stop()
        thread = null
    }
}
