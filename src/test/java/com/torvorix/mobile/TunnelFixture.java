/*
 * Builds the JSON configs TunnelModule accepts, calls its bridge methods as a promise-based caller
 * would, and reads back the VPNStatus events it emits. The config and tier methods point every
 * access tier at the local echo responder's port. call and errorCode parse the NativeResult JSON
 * each method resolves with, and start and startConfigured block until a new connected event
 * appears. The static clock helpers step Robolectric's main looper one second at a time. close
 * must run after each use to invalidate the module and free the responder's socket.
 */
package com.torvorix.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.Promise;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.torvorix.mobile.modules.TunnelModule;
import com.torvorix.mobile.stubs.EventRecordingReactContext;
import com.wireguard.crypto.KeyPair;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import static org.robolectric.Shadows.shadowOf;

/**
 * A TunnelModule from the app's package, on a context that records VPNStatus events, and an
 * access tier on 127.0.0.1 that echoes each datagram it is sent.
 */
class TunnelFixture implements AutoCloseable {
    final Application app = RuntimeEnvironment.getApplication();
    final EventRecordingReactContext context = new EventRecordingReactContext(app);
    final TunnelModule tunnel = JsSide.module(context, TunnelModule.class);
    /**
     * Sends every datagram back unchanged; its port is written into every tier this fixture
     * builds, so the tunnel's traffic reaches it.
     */
    final UdpResponder accessTier;

    TunnelFixture() throws Exception {
        accessTier = new UdpResponder(datagram -> datagram);
    }

    /** One access tier reached at cname on the echoing port, with the given lists. */
    String tier(String cname, String site, String tunnelIp, String cidrs, String includes, String excludes) {
        // The same include and exclude lists fill both public_cidrs and public_domains in the
        // tier.
        String publicLists = String.format("{\"include\":[%s],\"exclude\":[%s]}", includes, excludes);
        // id and access_tier_id are both derived from site, for example site a gives id a and
        // access_tier_id at-a; each call generates a new WireGuard public key for the tier.
        return String.format("{\"id\":\"%s\",\"org_id\":\"org\",\"access_tier_id\":\"at-%s\",\"dns_search_domains\":\"\","
                        + "\"udp_port_number\":%d,\"tunnel_ip_address\":\"%s\",\"cidrs\":[%s],"
                        + "\"wireguard_public_key\":\"%s\",\"keepalive\":25,\"domains\":[\"corp.test\"],\"dns_enabled\":true,"
                        + "\"cname\":\"%s\",\"site_name\":\"%s\",\"public_cidrs\":%s,\"public_domains\":%s}",
                site, site, accessTier.port(), tunnelIp, cidrs, new KeyPair().getPublicKey().toBase64(), cname, site,
                publicLists, publicLists);
    }

    String tier(String cname, String site, String cidrs, String includes, String excludes) {
        return tier(cname, site, "127.0.0.1", cidrs, includes, excludes);
    }

    String tier(String cname) {
        return tier(cname, "site", "\"10.0.0.0/8\"", "", "");
    }

    /**
     * A null id is written as a JSON null rather than a quoted string, so the missing-id case can
     * be built. Tiers are joined with commas, so passing none gives an empty access_tiers array.
     */
    String config(String id, long expiresOn, String privateKey, String... tiers) {
        return String.format("{\"service_tunnel_id\":%s,\"expires_on\":%d,\"enduser_config\":{\"wireguard_private_key\":\"%s\","
                        + "\"local_ip_address\":\"10.10.0.2/32\",\"name_resolution\":{\"name_servers\":[\"127.0.0.1\"],\"dns_search_domains\":[]}},"
                        + "\"access_tiers\":[%s]}",
                id == null ? "null" : "\"" + id + "\"", expiresOn, privateKey, String.join(",", tiers));
    }

    /**
     * expires_on 0, a freshly generated private key and one tier reached at localhost.
     */
    String config(String id) {
        return config(id, 0, new KeyPair().getPrivateKey().toBase64(), tier("localhost"));
    }

    /** Calls a bridge method as JS does and parses the NativeResult it resolves with. */
    JsonObject call(Consumer<Promise> method) {
        // The Call is the Promise handed to the method. await lets it settle, and the resolved
        // value must be a JSON object string, or the cast or the parse throws.
        JsSide.Call call = new JsSide.Call();
        method.accept(call);
        return JsonParser.parseString((String) call.await().value).getAsJsonObject();
    }

    int errorCode(Consumer<Promise> method) {
        return call(method).get("error_code").getAsInt();
    }

    /** setConfig, then startTunnel, waiting for "connected". */
    void start(String id) {
        assertTrue(errorCode(p -> tunnel.setConfig(config(id), p)) == 0);
        startConfigured(id);
    }

    void startConfigured(String id) {
        // Counting earlier connected events lets a later start of the same id wait for a new one
        // instead of passing on an old one.
        long connectedBefore = statuses(id).stream().filter("connected"::equals).count();
        assertTrue(errorCode(p -> tunnel.startTunnel(id, p)) == 0);
        JsSide.until(() -> statuses(id).stream().filter("connected"::equals).count() > connectedBefore);
    }

    List<String> statuses(String id) {
        List<String> out = new ArrayList<>();
        // The list is read under its own lock, since events can be appended while the test is
        // reading.
        synchronized (context.events) {
            for (Object[] e : context.events) {
                // Each event is a name and a map; only VPNStatus events whose tunnelId matches are
                // kept, in the order they were recorded.
                JavaOnlyMap map = (JavaOnlyMap) e[1];
                if ("VPNStatus".equals(e[0]) && id.equals(map.getString("tunnelId"))) out.add(map.getString("status"));
            }
        }
        return out;
    }

    /** Reports a validated network through the callback UnderlyingNetworkMonitor registered. */
    Network reportNetwork() {
        // Network id 100 with the VALIDATED capability; every registered callback receives
        // onAvailable and then onCapabilitiesChanged, whichever component registered it.
        Network network = ShadowNetwork.newInstance(100);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        for (ConnectivityManager.NetworkCallback cb : shadowOf(cm).getNetworkCallbacks()) {
            cb.onAvailable(network);
            cb.onCapabilitiesChanged(network, caps);
        }
        return network;
    }

    /** A socket where peers' WebTunnel loopback endpoints (127.0.0.1:55820) point. */
    static DatagramSocket webTunnelPort() throws Exception {
        DatagramSocket socket = new DatagramSocket(55820, InetAddress.getByName("127.0.0.1"));
        // The 10 s timeout keeps a direct receive from blocking the test indefinitely.
        socket.setSoTimeout(10_000);
        return socket;
    }

    static void assertDatagramArrives(DatagramSocket socket) {
        DatagramPacket packet = new DatagramPacket(new byte[2048], 2048);
        JsSide.until(() -> {
            try {
                // Each attempt waits only 50 ms. Any exception, a timeout included, returns false
                // so JsSide.until can try again, and this replaces the 10 s timeout set by
                // webTunnelPort.
                socket.setSoTimeout(50);
                socket.receive(packet);
                return true;
            } catch (Exception notYet) {
                return false;
            }
        });
        // The packet that finally arrived must be exactly 148 bytes long.
        assertEquals(148, packet.getLength());
    }

    /**
     * Moves Robolectric's clock a second at a time, giving the work each step sends to
     * Dispatchers.IO time to post its result back.
     */
    static void advance(Duration duration) {
        // Only whole seconds are stepped: 61 s gives 61 steps and 31 minutes gives 1860. The pause
        // and the final idle then drain work still posting back.
        for (long s = 0; s < duration.getSeconds(); s++) step();
        JsSide.pause(300);
        ShadowLooper.idleMainLooper();
    }

    /** Moves the clock as advance does until the condition holds; returns the seconds moved. */
    static long advanceUntil(BooleanSupplier condition, Duration limit) {
        // The condition is checked before each step, so 0 means it already held; if it first holds
        // after three steps, the result is 3.
        for (long s = 0; s <= limit.getSeconds(); s++) {
            if (condition.getAsBoolean()) return s;
            step();
        }
        throw new AssertionError("condition not reached in " + limit);
    }

    private static void step() {
        // Moves the paused main looper's clock on by one second, running any tasks that fall due,
        // then pauses briefly and runs whatever was posted meanwhile.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        JsSide.pause(5);
        ShadowLooper.idleMainLooper();
    }

    @Override
    public void close() {
        // Invalidates the module first, then closes the responder it was sending to.
        tunnel.invalidate();
        accessTier.close();
    }
}
