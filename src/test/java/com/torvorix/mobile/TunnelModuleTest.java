/*
 * Drives TunnelModule's bridge methods under Robolectric and checks three things: their
 * NativeResult JSON, the VPNStatus events they emit and the notifications they post. One test
 * covers each area: stored config and validation codes, DNS resolution, start, stop and switching
 * between tunnels, health reports, the watchdog, session expiry, underlying network changes and
 * WebTunnel re-resolution. Most tests start a tunnel against the fixture's echoing access tier.
 * Behaviour driven by the clock is reached by stepping the main looper, and asynchronous outcomes
 * are awaited with JsSide.until. started wraps isTunnelStarted, and notifications reads the shadow
 * NotificationManager.
 */
package com.torvorix.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import com.facebook.react.bridge.JavaOnlyMap;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.torvorix.mobile.servicetunnel.UnderlyingNetworkMonitor;
import com.torvorix.mobile.stubs.ShadowDnsResolver;
import com.wireguard.crypto.Key;
import com.wireguard.crypto.KeyPair;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowVpnService;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

public class TunnelModuleTest extends TunnelTest {
    private ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) f.app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    private boolean started(String id) {
        // Reads the boolean data field of isTunnelStarted's result.
        return f.call(p -> tunnel.isTunnelStarted(id, p)).get("data").getAsBoolean();
    }

    @Test
    public void doVPNRequestResolvesOkWithConsentAndAfterTheConsentActivity() {
        // A null prepare result means consent is already held, so the request resolves at once
        // with error code 0.
        ShadowVpnService.setPrepareResult(null);
        assertEquals(0, f.errorCode(tunnel::doVPNRequest));

        ShadowVpnService.setPrepareResult(new Intent("android.net.vpn.CONSENT"));
        // Consent needs a resumed activity to launch from; the module starts the consent intent
        // for result with request code 1.
        Activity activity = JsSide.resumeActivity(f.context);
        JsSide.Call granted = new JsSide.Call();
        tunnel.doVPNRequest(granted);
        ShadowActivity.IntentForResult consent = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(1, consent.requestCode);
        // Delivering RESULT_OK for request code 1 resolves the pending call with error code 0.
        f.context.onActivityResult(activity, 1, Activity.RESULT_OK, null);
        assertEquals("{\"error_code\":0}", granted.value);

        JsSide.Call declined = new JsSide.Call();
        tunnel.doVPNRequest(declined);
        // A cancelled consent still resolves rather than rejects, with error code 990.
        f.context.onActivityResult(activity, 1, Activity.RESULT_CANCELED, null);
        assertEquals("{\"error_code\":990}", declined.value);
    }

    @Test
    public void getWireGuardKeyPairGivesOneValidPair() throws Exception {
        JsonObject first = f.call(tunnel::getWireGuardKeyPair).getAsJsonObject("data");
        // Rebuilding a pair from the returned private key and comparing the public keys shows the
        // two halves belong together.
        KeyPair pair = new KeyPair(Key.fromBase64(first.get("private_key").getAsString()));
        assertEquals(pair.getPublicKey().toBase64(), first.get("public_key").getAsString());
        // A second call returns the same pair, so the key is kept rather than generated anew on
        // each call.
        assertEquals(first, f.call(tunnel::getWireGuardKeyPair).getAsJsonObject("data"));
    }

    @Test
    public void setConfigStoresItAndRemoveConfigDropsIt() {
        assertEquals(0, f.errorCode(p -> tunnel.setConfig(f.config("st-1"), p)));
        JsonObject stored = f.call(p -> tunnel.getServiceTunnelConfig("st-1", p)).getAsJsonObject("data");
        assertEquals("st-1", stored.get("service_tunnel_id").getAsString());
        assertEquals("10.10.0.2/32", stored.getAsJsonObject("enduser_config").get("local_ip_address").getAsString());
        // The stored config comes back without its WireGuard private key.
        assertFalse(stored.getAsJsonObject("enduser_config").has("wireguard_private_key"));
        assertTrue(f.call(p -> tunnel.isConfigPresent("st-1", p)).get("data").getAsBoolean());

        assertEquals(0, f.errorCode(p -> tunnel.removeConfig("st-1", p)));
        assertFalse(f.call(p -> tunnel.isConfigPresent("st-1", p)).get("data").getAsBoolean());
        // After removal the lookup fails with 1205, the same code getUserFriendlyCIDRs gives for
        // an id never configured.
        assertEquals(1205, f.errorCode(p -> tunnel.getServiceTunnelConfig("st-1", p)));
    }

    @Test
    public void setConfigReturnsEachValidationCode() {
        String key = new KeyPair().getPrivateKey().toBase64();
        // Each config breaks one rule: null id gives 1000, empty id 1001, no tiers 1002, a
        // malformed private key 1201, prefix length 99 on an IPv4 CIDR 1203, and cname
        // [no-such-host] 1204.
        Map<Integer, String> bad = Map.of(
                1000, f.config(null, 0, key, f.tier("localhost")),
                1001, f.config("", 0, key, f.tier("localhost")),
                1002, f.config("st", 0, key),
                1201, f.config("st", 0, "not-a-key", f.tier("localhost")),
                1203, f.config("st", 0, key, f.tier("localhost", "a", "\"10.0.0.0/99\"", "", "")),
                1204, f.config("st", 0, key, f.tier("[no-such-host]")));
        // The config JSON is the failure message, so a mismatch shows which config produced the
        // wrong code.
        bad.forEach((code, json) -> assertEquals(json, (int) code, f.errorCode(p -> tunnel.setConfig(json, p))));
        // Every bad config used id st, and none of them was stored.
        assertFalse(f.call(p -> tunnel.isConfigPresent("st", p)).get("data").getAsBoolean());
    }

    @Test
    public void resolveDNSResolvesEachTiersIncludesAndExcludes() {
        String key = new KeyPair().getPrivateKey().toBase64();
        // The include list holds the hostname localhost and the exclude list the literal
        // 127.0.0.1.
        String json = f.config("st", 0, key, f.tier("localhost", "a", "\"10.0.0.0/8\"", "\"localhost\"", "\"127.0.0.1\""));
        JsonArray resolved = f.call(p -> tunnel.resolveDNS(json, p)).getAsJsonArray("data");
        assertEquals(1, resolved.size());
        assertTrue(resolved.get(0).getAsJsonObject().getAsJsonArray("domains_includes").toString().contains("127.0.0.1"));
        assertEquals("[\"127.0.0.1\"]", resolved.get(0).getAsJsonObject().getAsJsonArray("domains_excludes").toString());

        // With no tiers the call fails with the same 1002 that setConfig uses.
        assertEquals(1002, f.errorCode(p -> tunnel.resolveDNS(f.config("st", 0, key), p)));
    }

    @Test
    public void getUserFriendlyCIDRsListsCidrsThenIncludesThenExcludes() {
        String key = new KeyPair().getPrivateKey().toBase64();
        String json = f.config("st", 0, key,
                f.tier("localhost", "a", "\"10.1.0.0/16\"", "\"a.test\"", "\"x.test\""),
                f.tier("localhost", "b", "\"10.2.0.0/16\"", "\"b.test\"", ""));
        assertEquals(0, f.errorCode(p -> tunnel.setConfig(json, p)));
        // CIDRs from every tier come first with a plus, then every tier's includes with a plus,
        // then excludes with a minus; tier b's empty exclude list adds nothing.
        assertEquals("[\"+10.1.0.0/16\",\"+10.2.0.0/16\",\"+a.test\",\"+b.test\",\"-x.test\"]",
                f.call(p -> tunnel.getUserFriendlyCIDRs("st", p)).get("data").toString());
        // An id that was never configured gives 1205.
        assertEquals(1205, f.errorCode(p -> tunnel.getUserFriendlyCIDRs("unknown", p)));
    }

    @Test
    public void getConnectedAccessTiersFollowsTheCnameChainOrGivesTheSiteName() throws Exception {
        // The responder answers localhost with edge.example.test and that name with
        // at-1.example.test, forming a two-step chain.
        try (UdpResponder dns = UdpResponder.dns(Map.of("localhost", "edge.example.test", "edge.example.test", "at-1.example.test"))) {
            // The server property is cleared before getConnectedAccessTiers runs, so that call's
            // result reflects the chain followed during setConfig.
            System.setProperty(ShadowDnsResolver.SERVER, dns.address());
            String key = new KeyPair().getPrivateKey().toBase64();
            String json = f.config("st", 0, key, f.tier("localhost", "a", "\"10.0.0.0/8\"", "", ""),
                    f.tier("127.0.0.1", "Literal Site", "\"10.0.0.0/8\"", "", ""));
            assertEquals(0, f.errorCode(p -> tunnel.setConfig(json, p)));
        } finally {
            System.clearProperty(ShadowDnsResolver.SERVER);
        }
        // A tier reached by hostname reports the end of its CNAME chain; a tier whose cname is
        // already an IP literal reports its site name instead.
        assertEquals("[{\"ip\":\"127.0.0.1\",\"resolved_cname\":\"at-1.example.test\"},"
                        + "{\"ip\":\"127.0.0.1\",\"resolved_cname\":\"Literal Site\"}]",
                f.call(p -> tunnel.getConnectedAccessTiers("st", p)).get("data").toString());
    }

    @Test
    public void pingAccessTierReachesTheTiersOfAKnownTunnel() {
        assertEquals(0, f.errorCode(p -> tunnel.setConfig(f.config("st"), p)));
        // The tier's echo responder answers, so a configured tunnel pings true; an unknown id
        // gives false rather than an error code.
        assertTrue(f.call(p -> tunnel.pingAccessTier("st", p)).get("data").getAsBoolean());
        assertFalse(f.call(p -> tunnel.pingAccessTier("unknown", p)).get("data").getAsBoolean());
    }

    @Test
    public void startTunnelRunsReportsAndStops() {
        f.start("st");
        // A fresh start emits exactly connecting, then connected.
        assertEquals(List.of("connecting", "connected"), f.statuses("st"));
        // Waiting for a nonzero rx count confirms traffic came back from the echoing tier before
        // the status is inspected.
        JsSide.until(() -> f.call(p -> tunnel.getTunnelStatus("st", p)).getAsJsonObject("data").get("rx").getAsLong() > 0);
        JsonObject status = f.call(p -> tunnel.getTunnelStatus("st", p)).getAsJsonObject("data");
        assertTrue(status.get("running").getAsBoolean());
        assertTrue(status.get("tx").getAsLong() > 0);
        assertEquals("OK", status.get("liveness").getAsString());
        assertTrue(started("st"));
        assertEquals("[\"st\"]", f.call(tunnel::getActiveTunnels).get("data").toString());
        // Handshake age is in seconds and must be under a minute right after connecting.
        double age = f.call(p -> tunnel.getHandshakeAgeSeconds("st", p)).get("data").getAsDouble();
        assertTrue(age >= 0 && age < 60);
        // Starting a tunnel that is already running fails with 1100.
        assertEquals(1100, f.errorCode(p -> tunnel.startTunnel("st", p)));

        assertEquals(0, f.errorCode(p -> tunnel.stopTunnel("st", p)));
        assertEquals(List.of("connecting", "connected", "disconnecting", "disconnected"), f.statuses("st"));
        assertFalse(started("st"));
        // Once the tunnel is stopped, stopping it again or asking its status fails with 1101.
        assertEquals(1101, f.errorCode(p -> tunnel.stopTunnel("st", p)));
        assertEquals(1101, f.errorCode(p -> tunnel.getTunnelStatus("st", p)));
    }

    @Test
    public void startingAnotherTunnelSwitchesAndRemoveAllConfigsStopsIt() {
        assertEquals(0, f.errorCode(p -> tunnel.setConfig(f.config("a"), p)));
        assertEquals(0, f.errorCode(p -> tunnel.setConfig(f.config("b"), p)));
        // Both configs are stored first; starting b while a runs switches over, so a gets its own
        // disconnecting and disconnected events.
        f.startConfigured("a");
        f.startConfigured("b");
        assertEquals(List.of("connecting", "connected", "disconnecting", "disconnected"), f.statuses("a"));
        assertEquals("[\"b\"]", f.call(tunnel::getActiveTunnels).get("data").toString());

        // Removing all configs also stops the running tunnel and empties the active list.
        assertEquals(0, f.errorCode(tunnel::removeAllConfigs));
        assertEquals("disconnected", f.statuses("b").get(f.statuses("b").size() - 1));
        assertFalse(started("b"));
        assertFalse(f.call(p -> tunnel.isConfigPresent("a", p)).get("data").getAsBoolean());
        assertEquals("[]", f.call(tunnel::getActiveTunnels).get("data").toString());
    }

    @Test
    public void aTunnelPersistedAsUpIsTakenOverByANewModule() throws Exception {
        f.start("st");
        // Each new module given the same id takes over the running tunnel: it lists st as active
        // and emits only connected, with no connecting step.
        try (TunnelFixture second = new TunnelFixture(); TunnelFixture third = new TunnelFixture()) {
            assertEquals(0, second.errorCode(p -> second.tunnel.setConfig(second.config("st"), p)));
            assertEquals("[\"st\"]", second.call(second.tunnel::getActiveTunnels).get("data").toString());
            assertEquals(List.of("connected"), second.statuses("st"));

            assertEquals(0, third.errorCode(p -> third.tunnel.setConfig(third.config("st"), p)));
            // The third module can also read the status of the tunnel it took over, with error
            // code 0.
            assertEquals(0, third.errorCode(p -> third.tunnel.getTunnelStatus("st", p)));
            assertEquals(List.of("connected"), third.statuses("st"));
        }
    }

    @Test
    public void secondFailedHealthReportReResolvesAndSwapsAChangedConfig() throws Exception {
        f.start("st");
        // Binding the WebTunnel loopback port lets the test receive what the re-resolved peers
        // send.
        try (DatagramSocket loopbackEndpoint = TunnelFixture.webTunnelPort()) {
            // WebTunnel turned on later changes what the config resolves to: peers at 127.0.0.1:55820.
            assertEquals(0, f.errorCode(p -> tunnel.setWebTunnel(true, "org", null, null, null, p)));
            assertEquals(0, f.errorCode(p -> tunnel.reportTunnelHealth("st", false, p)));
            assertEquals(0, f.errorCode(p -> tunnel.reportTunnelHealth("st", false, p)));
            TunnelFixture.assertDatagramArrives(loopbackEndpoint);
        }
        // The config is swapped on the running tunnel, which stays started.
        assertTrue(started("st"));
    }

    @Test
    public void fourthFailureStopsTheTunnelAndPostsTheRecoveryNotification() {
        f.start("st");
        // With a null id the reports count against the running tunnel; three failures leave it up,
        // and notification 1101 is not posted.
        for (int i = 0; i < 3; i++) f.errorCode(p -> tunnel.reportTunnelHealth(null, false, p));
        assertTrue(started("st"));
        assertNull(notifications().getNotification(1101));
        // The fourth consecutive failure stops the tunnel and posts notification 1101.
        f.errorCode(p -> tunnel.reportTunnelHealth(null, false, p));
        JsSide.until(() -> f.statuses("st").contains("disconnected"));
        assertFalse(started("st"));
        assertNotNull(notifications().getNotification(1101));
    }

    @Test
    public void watchdogStopsATunnelWhoseTiersFailFourTicks() {
        String key = new KeyPair().getPrivateKey().toBase64();
        // With tunnel address [unreachable] the tunnel reports failed instead of connected, and
        // the watchdog sees failing tiers on every tick.
        String json = f.config("st", 0, key, f.tier("localhost", "a", "[unreachable]", "\"10.0.0.0/8\"", "", ""));
        assertEquals(0, f.errorCode(p -> tunnel.setConfig(json, p)));
        assertEquals(0, f.errorCode(p -> tunnel.startTunnel("st", p)));
        // advanceUntil is needed because the failure, and the later stop, only come as the clock
        // is stepped.
        long seconds = TunnelFixture.advanceUntil(() -> f.statuses("st").contains("failed"), Duration.ofSeconds(60));
        assertEquals(List.of("connecting", "failed"), f.statuses("st"));

        seconds += TunnelFixture.advanceUntil(() -> f.statuses("st").contains("disconnected"), Duration.ofMinutes(10));
        // Ticks come every 60 s, so the third lands near 180 s and the fourth near 240 s; a total
        // above 200 seconds tells the two apart.
        assertTrue("stopped on the fourth 60 s tick, not the third: " + seconds, seconds > 200);
        assertNotNull(notifications().getNotification(1101));
    }

    @Test
    public void healthyReportLowersTheCountToOneAndHealthyWatchdogTickClearsIt() {
        f.start("st");
        for (int i = 0; i < 3; i++) f.errorCode(p -> tunnel.reportTunnelHealth("st", false, p));
        // The 61 s advance passes a healthy watchdog tick, which resets the count, so the next
        // three failures leave the tunnel up instead of reaching six.
        TunnelFixture.advance(Duration.ofSeconds(61));
        for (int i = 0; i < 3; i++) f.errorCode(p -> tunnel.reportTunnelHealth("st", false, p));
        assertTrue("a healthy tick starts a new streak", started("st"));

        // The healthy report lowers the count from 3 to 1; two more failures make 3 and the tunnel
        // stays up, and the next makes 4 and stops it.
        f.errorCode(p -> tunnel.reportTunnelHealth("st", true, p));
        for (int i = 0; i < 2; i++) f.errorCode(p -> tunnel.reportTunnelHealth("st", false, p));
        assertTrue(started("st"));
        f.errorCode(p -> tunnel.reportTunnelHealth("st", false, p));
        JsSide.until(() -> !started("st"));
    }

    @Test
    public void sessionNearingExpiryNotifiesAndAtExpiryStopsTheTunnel() {
        // Expiry is 1800 s ahead in Unix seconds, and notification 1001 is expected soon after the
        // start.
        long expiresOn = System.currentTimeMillis() / 1000 + 1800;
        String json = f.config("st", expiresOn, new KeyPair().getPrivateKey().toBase64(), f.tier("localhost"));
        assertEquals(0, f.errorCode(p -> tunnel.setConfig(json, p)));
        assertEquals(0, f.errorCode(p -> tunnel.startTunnel("st", p)));
        JsSide.until(() -> notifications().getNotification(1001) != null);

        // Advancing 31 minutes passes the expiry: the tunnel disconnects, 1002 is posted and 1001
        // is cleared.
        TunnelFixture.advance(Duration.ofMinutes(31));
        JsSide.until(() -> f.statuses("st").contains("disconnected"));
        assertNotNull(notifications().getNotification(1002));
        assertNull(notifications().getNotification(1001));
    }

    @Test
    public void extendSessionMovesTheExpiry() {
        f.start("st");
        long soon = System.currentTimeMillis() / 1000 + 1800;
        // Moving expiry to 30 minutes ahead brings on notification 1001, as a near expiry at start
        // does.
        assertEquals(0, f.errorCode(p -> tunnel.extendSession("st", soon, p)));
        JsSide.until(() -> notifications().getNotification(1001) != null);

        long later = System.currentTimeMillis() / 1000 + 3 * 3600;
        // Moving expiry three hours ahead clears 1001; 31 minutes later neither notification is
        // shown and the tunnel still runs.
        assertEquals(0, f.errorCode(p -> tunnel.extendSession("st", later, p)));
        TunnelFixture.advance(Duration.ofMinutes(31));
        assertTrue(started("st"));
        assertNull(notifications().getNotification(1001));
        assertNull(notifications().getNotification(1002));
    }

    @Test
    public void debugForceExpireExtensionExpiresTheSessionAtOnce() {
        f.start("st");
        // The expiry takes effect before the call resolves, so the statuses are checked without
        // waiting.
        assertEquals(0, f.errorCode(p -> tunnel.debugForceExpireExtension("st", p)));
        assertTrue(f.statuses("st").contains("disconnected"));
        assertFalse(started("st"));
        assertNotNull(notifications().getNotification(1002));
    }

    @Test
    public void reconfigureTunnelRebuildsIt() {
        f.start("st");
        // Reconfiguring resolves true and runs a full stop and start, so the list shows a second
        // connecting and connected pair after one disconnect.
        assertTrue(f.call(p -> tunnel.reconfigureTunnel("st", p)).get("data").getAsBoolean());
        assertEquals(List.of("connecting", "connected", "disconnecting", "disconnected", "connecting", "connected"),
                f.statuses("st"));
        assertTrue(started("st"));
    }

    @Test
    public void aNewlyValidatedNetworkReResolvesTheRunningTunnelOnIt() throws Exception {
        f.start("st");
        try (DatagramSocket loopbackEndpoint = TunnelFixture.webTunnelPort()) {
            // Turning WebTunnel on changes where peers resolve; reporting a validated network
            // makes the running tunnel re-resolve and send to the loopback port.
            assertEquals(0, f.errorCode(p -> tunnel.setWebTunnel(true, "org", null, null, null, p)));
            f.reportNetwork();
            TunnelFixture.assertDatagramArrives(loopbackEndpoint);
        }
    }

    @Test
    public void aTunnelStoppedWhileANewNetworkIsResolvedStaysDown() throws Exception {
        f.start("st");
        try (DatagramSocket loopbackEndpoint = TunnelFixture.webTunnelPort()) {
            assertEquals(0, f.errorCode(p -> tunnel.setWebTunnel(true, "org", null, null, null, p)));
            // With its config gone, the re-resolution on the new network waits 250 ms to retry.
            assertEquals(0, f.errorCode(p -> tunnel.removeConfig("st", p)));
            // The new network arrives while no config exists, so its re-resolution is left
            // retrying when the tunnel is stopped.
            f.reportNetwork();
            assertEquals(0, f.errorCode(p -> tunnel.stopTunnel("st", p)));
            // Re-adding the config gives the pending retry something to resolve, so a quiet socket
            // shows the stop was kept, not that the config was missing.
            assertEquals(0, f.errorCode(p -> tunnel.setConfig(f.config("st"), p)));
            // Two seconds of clock allow many 250 ms retries, and then no datagram may arrive
            // within 500 ms.
            TunnelFixture.advance(Duration.ofSeconds(2));
            loopbackEndpoint.setSoTimeout(500);
            assertThrows(SocketTimeoutException.class, () -> loopbackEndpoint.receive(new DatagramPacket(new byte[2048], 2048)));
        }
        assertFalse(started("st"));
    }

    @Test
    public void theValidatedNetworkInUseStaysCurrentUntilItIsLost() {
        List<String> heard = new ArrayList<>();
        UnderlyingNetworkMonitor monitor = new UnderlyingNetworkMonitor(f.app, new UnderlyingNetworkMonitor.Listener() {
            @Override
            public void onUnderlyingNetworkChanged(Network network) {
                heard.add(network.toString());
            }

            @Override
            public void onUnderlyingNetworkLost() {
                heard.add("lost");
            }
        });
        ConnectivityManager cm = (ConnectivityManager) f.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Callbacks registered before start are recorded so that the one the monitor adds can be
        // picked out.
        Set<ConnectivityManager.NetworkCallback> others = new HashSet<>(shadowOf(cm).getNetworkCallbacks());
        monitor.start();
        ConnectivityManager.NetworkCallback callback = shadowOf(cm).getNetworkCallbacks().stream()
                .filter(cb -> !others.contains(cb)).findFirst().get();
        NetworkCapabilities validated = ShadowNetworkCapabilities.newInstance();
        shadowOf(validated).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        Network a = ShadowNetwork.newInstance(101), b = ShadowNetwork.newInstance(102), c = ShadowNetwork.newInstance(103);

        callback.onAvailable(a);
        callback.onCapabilitiesChanged(a, validated);
        // An unvalidated network b does not replace the validated a that is in use.
        callback.onAvailable(b);
        assertEquals(a, monitor.current());
        // Losing a reports lost, and b then becoming validated reports b; c validated while b is
        // current reports nothing, and a repeat for b reports nothing either.
        callback.onLost(a);
        callback.onCapabilitiesChanged(b, validated);
        callback.onAvailable(c);
        callback.onCapabilitiesChanged(c, validated);
        callback.onCapabilitiesChanged(b, validated);
        // Networks are compared by toString, which the assertion expects to be the ids given to
        // ShadowNetwork.newInstance.
        assertEquals(List.of("101", "lost", "102"), heard);
        assertEquals(b, monitor.current());
        monitor.stop();
    }

    @Test
    public void fetchViaUnderlyingUsesTheReportedNetwork() throws Exception {
        JavaOnlyMap headers = JavaOnlyMap.of("X-Test", "yes");
        // Before any network has been reported, the fetch resolves with error code 1.
        assertEquals(1, f.errorCode(p -> tunnel.fetchViaUnderlying("GET", "http://127.0.0.1:9/", headers, null, 1000, p)));

        try (MockWebServer server = new MockWebServer()) {
            server.enqueue(new MockResponse().setBody("got"));
            server.enqueue(new MockResponse().setResponseCode(201).setBody("posted"));
            server.start(InetAddress.getByName("127.0.0.1"), 0);
            // Reporting a validated network first gives the fetch a network to use.
            f.reportNetwork();

            // The result carries the response status and body as text, and the server receives the
            // header map's entries.
            JsonObject get = f.call(p -> tunnel.fetchViaUnderlying("GET", server.url("/a").toString(), headers, null, 5000, p))
                    .getAsJsonObject("data");
            assertEquals(200, get.get("status").getAsInt());
            assertEquals("got", get.get("body").getAsString());
            assertEquals("yes", server.takeRequest().getHeader("X-Test"));

            // A POST sends the given string unchanged as the request body.
            JsonObject post = f.call(p -> tunnel.fetchViaUnderlying("POST", server.url("/b").toString(), headers, "{\"k\":1}", 5000, p))
                    .getAsJsonObject("data");
            assertEquals(201, post.get("status").getAsInt());
            assertEquals("{\"k\":1}", server.takeRequest().getBody().readUtf8());
        }
    }

    @Test
    public void debugNoOpsResolveOk() {
        // Both debug calls resolve with error code 0.
        assertEquals(0, f.errorCode(p -> tunnel.debugSetPoisonDNS(true, "st", p)));
        assertEquals(0, f.errorCode(p -> tunnel.debugPostExpiryNotification(true, p)));
    }
}
