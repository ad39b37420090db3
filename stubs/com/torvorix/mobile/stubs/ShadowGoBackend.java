/*
 * No interface or VPN comes up: UP only sends each resolved peer a 148-byte zero datagram, not a
 * real handshake, and no traffic is relayed afterwards; the context is ignored.
 */
package com.torvorix.mobile.stubs;

import android.content.Context;

import com.wireguard.android.backend.GoBackend;
import com.wireguard.android.backend.Statistics;
import com.wireguard.android.backend.StatisticsOf;
import com.wireguard.android.backend.Tunnel;
import com.wireguard.config.Config;
import com.wireguard.config.InetEndpoint;
import com.wireguard.config.Peer;
import com.wireguard.crypto.Key;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the device's WireGuard backend: GoBackend loads the native wg-go library and needs
 * the device's VPN interface. UP records the tunnel and its config as the running one and sends
 * one datagram to each peer's endpoint from its own UDP socket; DOWN clears it. Bytes sent and
 * received are counted per peer, and a peer's latest handshake is the last time its endpoint
 * answered.
 */
@Implements(GoBackend.class)
public class ShadowGoBackend {
    /** The size of a WireGuard handshake initiation. */
    private static final int DATAGRAM_BYTES = 148;

    private Tunnel running;
    private DatagramSocket socket;
    private final Map<Key, long[]> figures = new HashMap<>();
    private final Map<SocketAddress, Key> peerAt = new HashMap<>();

    @Implementation
    protected void __constructor__(Context context) {
    }

    @Implementation
    protected synchronized Tunnel.State setState(Tunnel tunnel, Tunnel.State state, Config config) throws Exception {
        close();
        // TOGGLE is treated like DOWN here, while the real backend flips the current state.
        if (state == Tunnel.State.UP) {
            if (tunnel != running) figures.clear();
            running = tunnel;
            socket = new DatagramSocket();
            startReceiving(socket);
            for (Peer peer : config.getPeers()) {
                // Peers without a resolved endpoint keep zeroed figures and are sent nothing.
                long[] f = figures.computeIfAbsent(peer.getPublicKey(), k -> new long[3]);
                InetEndpoint endpoint = peer.getEndpoint().flatMap(InetEndpoint::getResolved).orElse(null);
                if (endpoint == null) continue;
                InetSocketAddress address = new InetSocketAddress(endpoint.getHost(), endpoint.getPort());
                peerAt.put(address, peer.getPublicKey());
                socket.send(new DatagramPacket(new byte[DATAGRAM_BYTES], DATAGRAM_BYTES, address));
                f[1] += DATAGRAM_BYTES;
            }
        } else {
            running = null;
            figures.clear();
        }
        tunnel.onStateChange(state);
        return state;
    }

    @Implementation
    protected synchronized Tunnel.State getState(Tunnel tunnel) {
        return tunnel == running ? Tunnel.State.UP : Tunnel.State.DOWN;
    }

    @Implementation
    protected synchronized Statistics getStatistics(Tunnel tunnel) {
        return StatisticsOf.peers(tunnel == running ? figures : Map.of());
    }

    private void startReceiving(DatagramSocket sock) {
        Thread t = new Thread(() -> {
            byte[] buf = new byte[65535];
            while (!sock.isClosed()) {
                DatagramPacket packet = new DatagramPacket(buf, buf.length);
                try {
                    sock.receive(packet);
                } catch (Exception closed) {
                    return;
                }
                synchronized (this) {
                    Key key = peerAt.get(packet.getSocketAddress());
                    long[] f = key == null ? null : figures.get(key);
                    if (f != null) {
                        f[0] += packet.getLength();
                        f[2] = System.currentTimeMillis();
                    }
                }
            }
        }, "wg-stand-in");
        t.setDaemon(true);
        t.start();
    }

    private void close() {
        if (socket != null) socket.close();
        socket = null;
        peerAt.clear();
    }
}
