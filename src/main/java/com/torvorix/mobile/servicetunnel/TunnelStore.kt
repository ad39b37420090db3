/*
 * Runs at most one WireGuard tunnel for a React Native caller. Each public call launches a
 * coroutine on the main scope and checks the single `current` ActiveTunnel. Backend state changes
 * run on Dispatchers.IO under stateMutex, progress goes out through the emitter as status strings,
 * and the Promise is resolved with NativeResult JSON. Starting a tunnel records it in
 * SharedPreferences, starts a watchdog that pings access-tier tunnel IPs and escalates repeated
 * failures to a config re-resolution and then a stop with a notification, and may schedule a
 * session-expiry stop. Network and config change callbacks swap or rebuild the running tunnel, and
 * status probes can re-attach to a tunnel that the persisted set still lists as up.
 */
package com.torvorix.mobile.servicetunnel

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Network
import android.net.Uri
import android.os.Build
import com.facebook.react.bridge.Promise
import com.wireguard.android.backend.GoBackend
import com.wireguard.android.backend.Tunnel
import com.wireguard.config.Config
import java.util.Optional
import java.util.concurrent.ExecutionException
import java.util.function.BiConsumer
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import timber.log.Timber

/**
 * Listens to both config changes and underlying-network changes. The emitter receives (tunnelId,
 * status) pairs with statuses "connecting", "connected", "failed", "disconnecting" and
 * "disconnected".
 */
class TunnelStore(
    private val context: Context,
    private val emitter: BiConsumer<String, String>,
) : TunnelConfigEventListener, UnderlyingNetworkMonitor.Listener {
    /**
     * Used as the Timber tag for every log line in this class.
     */
    val name: String
        get() = "TunnelStore"

    /**
     * Every UP and DOWN transition and every live config swap goes through this backend's
     * setState.
     */
    internal val backend: GoBackend = GoBackend(context)
    /**
     * Turns stored service-tunnel configs into WireGuard Config objects. The init block registers
     * this store as its change listener, which leads to configChanged.
     */
    internal val configHandler: TunnelConfigHandler = TunnelConfigHandler(context)
    private val dnsHandler: DNS = DNS()
    private val notificationManager: BNNNotificationManager = BNNNotificationManager(context)
    /**
     * Built with this store as its listener, so network handoffs arrive in
     * onUnderlyingNetworkChanged. `current()` returns null until a network has been observed.
     */
    internal val networkMonitor: UnderlyingNetworkMonitor = UnderlyingNetworkMonitor(context, this)

    /**
     * Coroutines start on the main dispatcher, so the mutable fields below are read and written on
     * one thread between suspension points. Blocking backend and network work switches to
     * Dispatchers.IO. shutdown cancels this scope.
     */
    private val scope: CoroutineScope = MainScope()
    /**
     * Serialises the setState calls made by start, stop, forceDown and swapConfig, so an UP, a
     * DOWN and a config swap never overlap on the backend.
     */
    internal val stateMutex: Mutex = Mutex()

    /**
     * `config` is a var because swapConfig replaces it after a successful setState, and a later
     * stop then passes the newest config to setState(DOWN).
     */
    internal data class ActiveTunnel(
        val tunnelID: String,
        var config: Config,
        val serviceTunnel: BNNServiceTunnel,
    )

    /**
     * The one tunnel this store drives; null means none. startTunnel stops any other tunnel before
     * assigning a new one.
     */
    private var current: ActiveTunnel? = null
    /**
     * Starts at -1 so the first start or takeover produces device index 0. Every later one gets
     * the next number, giving each BNNServiceTunnel a distinct name.
     */
    private var deviceCounter: Int = -1

    /**
     * The looping coroutine from startWatchdog; cancelWatchdog cancels it and sets it back to
     * null.
     */
    private var watchdogJob: Job? = null
    /**
     * Consecutive unhealthy verdicts for the current tunnel. A healthy watchdog tick resets it to
     * 0, and cancelWatchdog clears it too.
     */
    private var failureCount: Int = 0

    /**
     * The delayed coroutine that fires onSessionExpired. Only one exists at a time, because
     * scheduleSessionExpiry cancels the previous one first.
     */
    private var sessionExpiryJob: Job? = null

    // Active WebTunnel↔WG bridges, one per peer.
    private val webTunnelBridges: MutableList<WebTunnelBridge> = mutableListOf()

    companion object {
        // The key of a string set in SharedPreferences that holds the IDs of tunnels believed to
        // be up.
        private const val KEY_ACTIVE_TUNNELS: String = "active_tunnels"
        private const val PREFS_NAME: String = "BNNTunnelState"

        // With a 60 s period, two failed ticks (about 120 s) trigger a repair and four (about 240
        // s) stop the tunnel.
        private const val WATCHDOG_PERIOD_MS: Long = 60_000
        private const val WATCHDOG_FAILURES_BEFORE_REPAIR: Int = 2
        private const val WATCHDOG_FAILURES_BEFORE_GIVE_UP: Int = 4
        // A fixed ID, so each new recovery notification replaces the earlier one instead of
        // stacking.
        private const val WATCHDOG_NOTIFICATION_ID: Int = 1101
        private const val WATCHDOG_CHANNEL_ID: String = "tunnel_health_channel"
    }

    init {
        // Registers for config changes before the network monitor starts, so both callback sources
        // exist before any tunnel is started.
        configHandler.addConfigChangedListener(this)
        networkMonitor.start()
        // Load persisted debug flags before any connect attempt.
        DebugFlags.initFromPrefs(context)
        // Load persisted WebTunnel toggle + mTLS bootstrap material before any connect attempt.
        WebTunnelConfig.initFromPrefs(context)
    }

    /**
     * Forwards the status unchanged. Every status transition in this class passes through here.
     */
    private fun statusEmitter(tunnelId: String, status: String) {
        emitter.accept(tunnelId, status)
    }

    fun getServiceTunnelConfig(serviceTunnelID: String): Optional<ServiceTunnelConfig> =
        configHandler.getServiceTunnelConfig(serviceTunnelID)

    fun isConfigPresent(serviceTunnelID: String): Boolean =
        configHandler.getConfig(serviceTunnelID).isPresent

    fun resolveDNS(stc: ServiceTunnelConfig): List<ResolvedNames> =
        dnsHandler.resolve(stc)

    /**
     * A null underlying network is passed on to the validator anyway, which then falls back to the
     * system resolver as the warning says.
     */
    fun setConfig(stc: ServiceTunnelConfig): ErrorCode {
        val underlying = networkMonitor.current()
        if (underlying == null) {
            Timber.tag(name).w("setConfig: no underlying network observed yet — system resolver fallback")
        }
        return configHandler.addConfigValidated(stc.serviceTunnelID, stc, underlying)
    }

    fun removeConfig(serviceTunnelID: String) {
        configHandler.deleteConfig(serviceTunnelID)
    }

    fun getWireGuardKeyPair(): BNNWireGuardKeyPair = configHandler.generateKeyPair()

    /**
     * Returns an empty list when no config is stored for the ID.
     */
    fun getUserFriendlyCIDRs(serviceTunnelID: String): List<String> =
        configHandler.getServiceTunnelConfig(serviceTunnelID)
            .map { it.userFriendlyCIDRs }
            .orElse(emptyList())

    /**
     * Every access tier must answer. With two entries, a failed first ping returns false without
     * pinging the second. A missing config gives false, and an empty list gives true.
     */
    fun pingAccessTier(serviceTunnelID: String): Boolean {
        val stc = configHandler.getServiceTunnelConfig(serviceTunnelID).orElse(null) ?: return false
        val infos = stc.endUserFacingAccessTierInfos

        for (info in infos) {
            if (!Pinger.ping(info.tunnelIPAddress)) return false
        }

        return true
    }

    /**
     * Performs a request over the underlying network, bypassing the WireGuard tunnel.
     */
    @Throws(InterruptedException::class, ExecutionException::class)
    fun fetchViaUnderlying(
        method: String,
        url: String,
        headers: Map<String, String>,
        body: String?,
        timeoutMs: Int,
    ): Optional<UnderlyingNetworkHttpClient.Response> {
        // Returns empty when no network has been seen yet. Otherwise the calling thread blocks on
        // the future's `get()` until the request finishes, and any failure is logged and then
        // rethrown.
        val underlying = networkMonitor.current()
        if (underlying == null) {
            Timber.tag(name).w("fetchViaUnderlying: no underlying network observed")
            return Optional.empty()
        }
        return try {
            Optional.of(UnderlyingNetworkHttpClient.fetch(underlying, method, url, headers, body, timeoutMs).get())
        } catch (e: Exception) {
            Timber.tag(name).w(e, "fetchViaUnderlying failed")
            throw e
        }
    }

    /**
     * Stores the WebTunnel configuration that is used on the next connect.
     */
    fun setWebTunnel(enabled: Boolean, orgName: String?, p12: String?, password: String?, caPem: String?) {
        // Only persists the settings. They take effect in startWebTunnelBridgeIfEnabled, which
        // runs on the next startTunnel or network handoff.
        WebTunnelConfig.set(context, enabled, orgName, p12, password, caPem)
    }

    fun getTunnelStatus(serviceTunnelID: String, promise: Promise) {
        // A different or missing current tunnel counts as missing, except when nothing is in
        // memory and the persisted set lists this ID. In that case a takeover is tried first.
        scope.launch {
            val active = current
            if (active == null || active.tunnelID != serviceTunnelID) {
                // JS doesn't know its tunnel was restored (or restore failed) — try a
                // silent re-attach if something is persisted as up.
                if (current == null && getPersistedActiveTunnels().contains(serviceTunnelID)) {
                    // On success attemptTakeover has assigned `current`, so it is read again here
                    // instead of using the stale `active`.
                    if (attemptTakeover(serviceTunnelID)) {
                        current?.let {
                            promise.resolve(NativeResult.OK(readStatus(it, serviceTunnelID)).toJSON())
                            return@launch
                        }
                    }
                }
                promise.resolve(NativeResult.fromErrorCode<String>(ErrorCode.SERVICE_TUNNEL_MISSING).toJSON())
                return@launch
            }
            promise.resolve(NativeResult.OK(readStatus(active, serviceTunnelID)).toJSON())
        }
    }

    fun isTunnelStarted(serviceTunnelID: String, promise: Promise) {
        scope.launch {
            val active = current
            // A different active tunnel answers false rather than an error, unlike
            // getTunnelStatus.
            val res = if (active == null) false
            else if (active.tunnelID != serviceTunnelID) false
            else readStatus(active, serviceTunnelID).isRunning()
            promise.resolve(NativeResult.OK(res).toJSON())
        }
    }

    fun getActiveTunnels(promise: Promise) {
        scope.launch {
            // If we've got a live in-memory tunnel, that's the authoritative answer.
            val active = current
            if (active != null) {
                // An in-memory tunnel whose backend state is not running yields an empty list, but
                // `current` itself is left as it is.
                val ids = if (readStatus(active, active.tunnelID).isRunning()) listOf(active.tunnelID) else emptyList()
                promise.resolve(NativeResult.OK(ids).toJSON())
                return@launch
            }

            // No in-memory tunnel: try to silently take over any tunnel the
            // persisted set claims is up.
            val persisted = getPersistedActiveTunnels()
            if (persisted.isEmpty()) {
                promise.resolve(NativeResult.OK(emptyList<String>()).toJSON())
                return@launch
            }

            // attemptTakeover refuses once `current` is set. So with persisted {A, B}, if A is
            // restored first, B's attempt fails and B is dropped from the set. The set's iteration
            // order decides which one wins.
            val restored = ArrayList<String>()
            for (id in persisted) {
                if (attemptTakeover(id)) {
                    restored.add(id)
                } else {
                    // Takeover failed: clean up persisted state so subsequent
                    // probes don't retry forever.
                    saveActiveTunnelState(id, false)
                }
            }
            promise.resolve(NativeResult.OK(restored).toJSON())
        }
    }

    fun getHandshakeAgeSeconds(serviceTunnelID: String, promise: Promise) {
        scope.launch {
            val active = current
            val age = if (active == null || active.tunnelID != serviceTunnelID) {
                -1L
            } else try {
                withContext(Dispatchers.IO) {
                    val stats = backend.getStatistics(active.serviceTunnel)
                    // Takes the newest handshake across all peers, counting a missing peer as 0. A
                    // newest value of 0 means no handshake yet and maps to -1. A handshake 5_500
                    // ms ago gives 5 after integer division.
                    val latest = stats.peers().maxOfOrNull { stats.peer(it)?.latestHandshakeEpochMillis() ?: 0L } ?: 0L
                    if (latest <= 0L) -1L else (System.currentTimeMillis() - latest) / 1000
                }
            } catch (t: Throwable) {
                Timber.tag(name).w(t, "getHandshakeAgeSeconds failed for %s", serviceTunnelID)
                -1L
            }
            // Any failure or mismatch also resolves with OK and -1, never an error code. The value
            // is sent as a double.
            promise.resolve(NativeResult.OK(age.toDouble()).toJSON())
        }
    }

    /**
     * Runs entirely on the IO dispatcher, so the pings made by computeLiveness do not block the
     * main thread.
     */
    private suspend fun readStatus(active: ActiveTunnel, serviceTunnelId: String): TunnelStatus = withContext(Dispatchers.IO) {
        val st = backend.getState(active.serviceTunnel)
        val stats = backend.getStatistics(active.serviceTunnel)
        val status = TunnelStatus(st, stats.totalRx(), stats.totalTx())
        status.liveness = computeLiveness(serviceTunnelId, status)
        status
    }

    fun startTunnel(serviceTunnelID: String, promise: Promise) {
        scope.launch {
            val active = current
            if (active != null) {
                // Asking to start the tunnel that is already current resolves with the combined
                // "already started or config missing" error code.
                if (active.tunnelID == serviceTunnelID) {
                    Timber.tag(name).d("startTunnel: %s already active", serviceTunnelID)
                    resolveStartFailed(promise)
                    return@launch
                }
                Timber.tag(name).i("startTunnel: switching %s -> %s", active.tunnelID, serviceTunnelID)
                // Switching tunnels fully stops the old one first. That clears `current`, cancels
                // its watchdog and expiry jobs and removes it from the persisted set.
                stopTunnelInternal(active.tunnelID)
            }

            val cfg = configHandler.getServiceTunnelConfig(serviceTunnelID).orElse(null)
            // getExpiresOn is treated as epoch seconds: a value of 2_000 becomes 2_000_000 ms for
            // both the progress notification and the expiry job. Values of zero or below mean no
            // expiry.
            if (cfg != null && cfg.getExpiresOn() > 0) {
                val expiresAtMs = cfg.getExpiresOn() * 1000
                notificationManager.startExpirationProgress(expiresAtMs)
                scheduleSessionExpiry(serviceTunnelID, expiresAtMs)
            }

            val resultOpt = withContext(Dispatchers.IO) {
                configHandler.getConfigWithWebTunnelEndpoints(serviceTunnelID, networkMonitor.current())
            }
            if (!resultOpt.isPresent) {
                Timber.tag(name).d("startTunnel: no config for %s", serviceTunnelID)
                resolveStartFailed(promise)
                return@launch
            }
            val r = resultOpt.get()
            val config = r.config
            // Incremented before the name is built, so the first start after init uses index 0.
            deviceCounter += 1
            val deviceName = "banyan$deviceCounter"
            val serviceTunnel = BNNServiceTunnel(deviceName, config, null)
            // redact private key before logging
            val redacted = config.toWgQuickString().replace(Regex("(?m)^PrivateKey.*"), "PrivateKey = [redacted]")
            Timber.tag(name).i("\n%s", redacted)
            // `current` is set and persisted before the UP attempt, so status probes, the watchdog
            // and a concurrent stop all see this tunnel while it comes up.
            current = ActiveTunnel(serviceTunnelID, config, serviceTunnel)
            saveActiveTunnelState(serviceTunnelID, true)
            startWatchdog(serviceTunnelID)
            statusEmitter(serviceTunnelID, "connecting")

            // Resolve to connecting
            promise.resolve(NativeResult.OK().toJSON())
            // Bring the WebTunnel↔WG bridges up before the WireGuard handshake starts.
            startWebTunnelBridgeIfEnabled(r.webTunnelAtEndpoints)

            try {
                withContext(Dispatchers.IO) {
                    stateMutex.withLock { backend.setState(serviceTunnel, Tunnel.State.UP, config) }
                }
            } catch (e: Exception) {
                Timber.tag(name).w(e, "setState(UP) failed — issuing DOWN to release netd state")
                // A failed UP may leave partial device state behind, so a DOWN is issued before
                // `current` and the persisted entry are cleared.
                forceDown(serviceTunnel, config)
                clearActive(serviceTunnelID)
                statusEmitter(serviceTunnelID, "failed")
                return@launch
            }

            // The promise was already resolved, so a liveness timeout only emits "failed" and
            // leaves the tunnel, its watchdog and its persisted state in place.
            val live = waitForLiveness(serviceTunnelID)
            if (live) statusEmitter(serviceTunnelID, "connected")
            else {
                Timber.tag(name).w("startTunnel: liveness never reached for %s", serviceTunnelID)
                statusEmitter(serviceTunnelID, "failed")
            }
        }
    }

    /**
     * If WebTunnel is enabled and its parameters are present, stands up one
     * WebTunnel↔WG bridge per peer access-tier endpoint on 127.0.0.1:55820+i.
     */
    private fun startWebTunnelBridgeIfEnabled(atEndpoints: List<String>) {
        // Returning early when disabled leaves any existing bridges running. When enabled, old
        // bridges are stopped before new ones are built.
        if (!WebTunnelConfig.enabled()) return
        stopWebTunnelBridge()
        val orgName = WebTunnelConfig.org()
        val cert = WebTunnelConfig.p12()
        val pw = WebTunnelConfig.pw()
        val ca = WebTunnelConfig.ca()
        // Underlying network, so the bridge sockets bypass the tunnel.
        val underlying = networkMonitor.current()
        val sniHost = "webtunnel.$orgName.cse-internal"
        // Without endpoints, a certificate or an underlying network, no bridge starts at all.
        // Because stopWebTunnelBridge already ran, none remain either.
        if (atEndpoints.isEmpty() || cert.isEmpty() || underlying == null) {
            Timber.tag(name).w(
                "[WebTunnel] missing params (peers=%d p12=%d net=%s) — skipping",
                atEndpoints.size, cert.length, underlying,
            )
            return
        }
        // Ports come from the peer index, not from a running count, so endpoints ["a", "", "c"]
        // get SHIM_PORT_BASE+0 and SHIM_PORT_BASE+2, and port +1 is left unused.
        atEndpoints.forEachIndexed { i, bgatewayIP ->
            if (bgatewayIP.isEmpty()) {
                Timber.tag(name).w("[WebTunnel] peer[%d] has no AT endpoint — skipping", i)
                return@forEachIndexed
            }
            val localPort = WebTunnelConfig.SHIM_PORT_BASE + i
            val client = WebTunnelClient(bgatewayIP, sniHost, cert, pw, ca, underlying)
            val bridge = WebTunnelBridge(localPort, client)
            bridge.start()
            webTunnelBridges.add(bridge)
            Timber.tag(name).i(
                "[WebTunnel] peer[%d] bridge started: WG<->127.0.0.1:%d<->wss://%s:443/ws sni=%s",
                i, localPort, bgatewayIP, sniHost,
            )
        }
        if (webTunnelBridges.size < atEndpoints.size) {
            Timber.tag(name).w(
                "[WebTunnel] only %d/%d peers bridged — the rest cannot handshake",
                webTunnelBridges.size, atEndpoints.size,
            )
        }
    }

    /**
     * Stops every bridge and empties the list, so the next start builds all of them afresh.
     */
    private fun stopWebTunnelBridge() {
        webTunnelBridges.forEach { it.stop() }
        webTunnelBridges.clear()
    }

    /**
     * Does what stopTunnelInternal does but also resolves the promise and stops the bridges. The
     * expiration progress is cleared even when the ID does not match.
     */
    fun stopTunnel(serviceTunnelID: String, promise: Promise) {
        scope.launch {
            notificationManager.stopExpirationProgress()
            val active = current
            if (active == null || active.tunnelID != serviceTunnelID) {
                resolveStopFailed(promise)
                return@launch
            }
            cancelWatchdog()
            cancelSessionExpiry()
            stopWebTunnelBridge()
            statusEmitter(serviceTunnelID, "disconnecting")
            // Bound the wait for the tunnel to go DOWN.
            val completed = withTimeoutOrNull(5.seconds) {
                stateMutex.withLock {
                    withContext(Dispatchers.IO + NonCancellable) {
                        backend.setState(active.serviceTunnel, Tunnel.State.DOWN, active.config)
                    }
                }
            }
            if (completed == null) {
                Timber.tag(name).w("stop: timed out waiting for tunnel DOWN")
            }
            // Local state is cleared and "disconnected" is emitted even after a timeout, so JS
            // never stays stuck in "disconnecting".
            clearActive(serviceTunnelID)
            statusEmitter(serviceTunnelID, "disconnected")
            promise.resolve(NativeResult.OK().toJSON())
        }
    }

    /**
     * A tunnel that is not active here is only logged. The new expiry is still applied, converting
     * seconds to milliseconds as in startTunnel.
     */
    fun extendSession(serviceTunnelID: String, expiresOn: Long, promise: Promise) {
        scope.launch {
            val active = current
            if (active == null || active.tunnelID != serviceTunnelID) {
                Timber.tag(name).w("extendSession: %s not active locally", serviceTunnelID)
            }
            if (expiresOn > 0) {
                notificationManager.startExpirationProgress(expiresOn * 1000)
                scheduleSessionExpiry(serviceTunnelID, expiresOn * 1000)
            }
            promise.resolve(NativeResult.OK().toJSON())
        }
    }

    /**
     * stopTunnelInternal does nothing if the ID is not current. The result is OK with
     * startTunnelInternal's liveness verdict, false also covering a missing config.
     */
    fun reconfigureTunnel(serviceTunnelID: String, promise: Promise) {
        scope.launch {
            Timber.tag(name).w("reconfigureTunnel: forcing rebuild of %s", serviceTunnelID)
            stopTunnelInternal(serviceTunnelID)
            val ok = startTunnelInternal(serviceTunnelID)
            promise.resolve(NativeResult.OK(ok).toJSON())
        }
    }

    /**
     * Verdicts are dropped when no matching tunnel is current. A null or empty ID targets whatever
     * tunnel is current.
     */
    fun reportTunnelHealth(serviceTunnelID: String?, healthy: Boolean, promise: Promise) {
        scope.launch {
            val targetId = resolveTargetID(serviceTunnelID)
            if (targetId != null) {
                if (healthy) {
                    // A healthy report caps the count at 1 instead of resetting it. From 3, a
                    // healthy report gives 1, and the next failure brings it to 2, which triggers
                    // a repair.
                    if (failureCount > 1) failureCount = 1
                } else {
                    applyHealthOutcome(targetId, false)
                }
            }
            promise.resolve(NativeResult.OK().toJSON())
        }
    }

    /**
     * The active tunnel is stopped before its config is deleted, so the stop can still pass its
     * config to setState(DOWN).
     */
    fun removeAllConfigs(promise: Promise) {
        scope.launch {
            // Tear down active first, then wipe every persisted config.
            current?.tunnelID?.let { stopTunnelInternal(it) }
            // Clears every persisted ID, including ones that are not current, so later probes do
            // not try to take them over.
            for (id in getPersistedActiveTunnels()) saveActiveTunnelState(id, false)
            for (stc in configHandler.getServiceTunnelConfigs()) {
                configHandler.deleteConfig(stc.serviceTunnelID)
            }
            promise.resolve(NativeResult.OK().toJSON())
        }
    }

    /**
     * Force-fire the session expiry immediately: cancel the scheduled
     * countdown, then drive `onSessionExpired` and resolve the promise.
     */
    fun debugForceExpireExtension(serviceTunnelID: String, promise: Promise) {
        // Runs onSessionExpired directly, so it only stops and notifies when the given ID is the
        // current tunnel.
        scope.launch {
            Timber.tag(name).w("[Debug] firing onSessionExpired NOW for %s", serviceTunnelID)
            cancelSessionExpiry()
            onSessionExpired(serviceTunnelID)
            promise.resolve(NativeResult.OK().toJSON())
        }
    }
    fun debugPostExpiryNotification(expired: Boolean) {
        // no-op on Android
    }
    fun debugSetPoisonDNS(enabled: Boolean, addr: String) {
        // no-op on Android
    }

    /**
     * Re-resolves the current tunnel on the new network and applies it without tearing the tunnel
     * down. If resolution fails, the old config stays.
     */
    override fun onUnderlyingNetworkChanged(newNetwork: Network) {
        scope.launch {
            val active = current
            if (active == null) {
                Timber.tag(name).d("onUnderlyingNetworkChanged: no active tunnel")
                return@launch
            }
            Timber.tag(name).i("onUnderlyingNetworkChanged: re-resolving %s on %s", active.tunnelID, newNetwork)
            // Up to four attempts 250 ms apart; see resolveWithRetry.
            val r = resolveWithRetry(active.tunnelID, newNetwork)
            if (!r.isPresent) {
                Timber.tag(name).w("onUnderlyingNetworkChanged: re-resolution failed — keeping tunnel up")
                return@launch
            }
            val fresh = r.get().config
            // swapConfig skips identical configs and tunnels that were stopped or switched while
            // resolution was running.
            swapConfig(active, fresh, "network handoff")
            // Rebuild the WebTunnel bridges from the freshly resolved endpoints.
            startWebTunnelBridgeIfEnabled(r.get().webTunnelAtEndpoints)
        }
    }

    override fun onUnderlyingNetworkLost() {
        // No action on network loss.
    }

    /**
     * Any config change restarts the current tunnel, whichever config actually changed. The
     * restart does not start bridges or reschedule session expiry.
     */
    override fun configChanged() {
        scope.launch {
            val active = current ?: return@launch
            val id = active.tunnelID
            stopTunnelInternal(id)
            startTunnelInternal(id)
        }
    }

    // --- watchdog ---

    private fun startWatchdog(serviceTunnelID: String) {
        // Cancelling first keeps a single watchdog loop. Resetting the count means a new tunnel
        // starts with no recorded failures.
        cancelWatchdog()
        failureCount = 0
        // The first tick comes one full period after start, so a freshly started tunnel gets 60 s
        // before it is checked.
        watchdogJob = scope.launch {
            while (isActive) {
                delay(WATCHDOG_PERIOD_MS.milliseconds)
                tickWatchdog(serviceTunnelID)
            }
        }
        Timber.tag(name).i("watchdog: started for %s", serviceTunnelID)
    }

    /**
     * Also resets failureCount, so a later restart begins counting from zero.
     */
    private fun cancelWatchdog() {
        watchdogJob?.cancel()
        watchdogJob = null
        failureCount = 0
    }

    /**
     * Each tick does nothing if another tunnel has become current or its config is gone. Otherwise
     * one ping round gives the verdict.
     */
    private suspend fun tickWatchdog(serviceTunnelID: String) {
        val active = current ?: return
        if (active.tunnelID != serviceTunnelID) return
        val stc = configHandler.getServiceTunnelConfig(serviceTunnelID).orElse(null) ?: return
        val healthy = withContext(Dispatchers.IO) { pingAnyAccessTier(stc) }
        applyHealthOutcome(serviceTunnelID, healthy)
    }

    /**
     * Drives the failure state machine. Same as tickWatchdog but without the initial
     * ping — the caller already supplied a verdict. `reportTunnelHealth` funnels here
     * so the JS health checker and the native watchdog share one escalation path.
     */
    private suspend fun applyHealthOutcome(serviceTunnelID: String, healthy: Boolean) {
        val active = current ?: return
        if (active.tunnelID != serviceTunnelID) return
        if (healthy) {
            // Any healthy verdict from the watchdog resets the streak completely.
            if (failureCount != 0) failureCount = 0
            return
        }
        failureCount += 1
        Timber.tag(name).w(
            "watchdog: failure for %s (consecutive=%d)", serviceTunnelID, failureCount,
        )
        // The repair uses ==, so it fires only on the second failure. The third does nothing, and
        // the fourth and any later one stop the tunnel. Stopping cancels the watchdog and resets
        // the count to 0.
        when {
            failureCount == WATCHDOG_FAILURES_BEFORE_REPAIR -> attemptWatchdogRepair(serviceTunnelID)
            failureCount >= WATCHDOG_FAILURES_BEFORE_GIVE_UP -> giveUpAndNotify(serviceTunnelID)
        }
    }

    /**
     * Entries with a null or empty IP are skipped, and the first reply returns true. This is
     * looser than pingAccessTier, which needs every tier to answer.
     */
    private fun pingAnyAccessTier(stc: ServiceTunnelConfig): Boolean {
        for (info in stc.endUserFacingAccessTierInfos) {
            val ip = info.tunnelIPAddress
            if (!ip.isNullOrEmpty() && Pinger.ping(ip)) return true
        }
        return false
    }

    /**
     * Resolves with the plain getConfig, without WebTunnel endpoints, on the current network. The
     * resulting config is then applied in place through swapConfig.
     */
    private suspend fun attemptWatchdogRepair(serviceTunnelID: String) {
        Timber.tag(name).i("watchdog: repair attempt for %s", serviceTunnelID)
        val active = current ?: return
        if (active.tunnelID != serviceTunnelID) return
        val r = withContext(Dispatchers.IO) { configHandler.getConfig(serviceTunnelID, networkMonitor.current()) }
        if (!r.isPresent) {
            Timber.tag(name).w("watchdog: re-resolution failed — retry next tick")
            return
        }
        swapConfig(active, r.get(), "watchdog repair")
    }

    /**
     * Stopping removes the tunnel from the persisted set, so a later status probe will not take it
     * over again.
     */
    private suspend fun giveUpAndNotify(serviceTunnelID: String) {
        Timber.tag(name).w("watchdog: giving up on %s", serviceTunnelID)
        // From a watchdog tick, stopping cancels the running watchdog job, so the stop runs
        // NonCancellable to its end.
        withContext(NonCancellable) { stopTunnelInternal(serviceTunnelID) }
        postRecoveryNotification()
    }

    // --- session expiry ---

    private fun scheduleSessionExpiry(serviceTunnelID: String, expiresOnMillis: Long) {
        // Targets in the past or now leave no job scheduled. A target 90_000 ms ahead gives a 90 s
        // delay, logged as 90s.
        cancelSessionExpiry()
        val delayMs = expiresOnMillis - System.currentTimeMillis()
        if (delayMs <= 0) return
        sessionExpiryJob = scope.launch {
            delay(delayMs.milliseconds)
            // Stopping cancels this very job, so the expiry runs to its end NonCancellable.
            withContext(NonCancellable) { onSessionExpired(serviceTunnelID) }
        }
        Timber.tag(name).i("scheduleSessionExpiry: %s in %ds", serviceTunnelID, delayMs / 1000)
    }

    /**
     * Cancels only the delayed job. The expiration progress notification is cleared separately by
     * the stop paths.
     */
    internal fun cancelSessionExpiry() {
        sessionExpiryJob?.cancel()
        sessionExpiryJob = null
    }

    /**
     * Ignored if the expiring tunnel is no longer current, so a stale expiry cannot stop a
     * different tunnel.
     */
    internal suspend fun onSessionExpired(serviceTunnelID: String) {
        val active = current ?: return
        if (active.tunnelID != serviceTunnelID) return
        Timber.tag(name).w("session expired for %s — stopping + notifying", serviceTunnelID)
        stopTunnelInternal(serviceTunnelID)
        notificationManager.postSessionExpired()
    }


    // --- Internals ---

    private suspend fun waitForLiveness(serviceTunnelID: String): Boolean {
        // Up to 10 rounds, each followed by a 1 s delay, which is about 10 s plus ping time. A
        // round with no config counts as a miss. It returns false early once this tunnel stops
        // being current.
        repeat(10) {
            if (current?.tunnelID != serviceTunnelID) return false
            val stc = configHandler.getServiceTunnelConfig(serviceTunnelID).orElse(null)
            if (stc != null) {
                val reachable = withContext(Dispatchers.IO) { pingAnyAccessTier(stc) }
                if (reachable) return true
            }
            delay(1.seconds)
        }
        return false
    }

    /**
     * The expiration progress is cleared before the ID check, so it is cleared even when nothing
     * matching is running.
     */
    private suspend fun stopTunnelInternal(serviceTunnelID: String) {
        notificationManager.stopExpirationProgress()
        val active = current ?: return
        if (active.tunnelID != serviceTunnelID) return
        cancelWatchdog()
        cancelSessionExpiry()
        statusEmitter(serviceTunnelID, "disconnecting")
        // As in stopTunnel, the 5 s limit mainly bounds the wait for stateMutex. The DOWN call
        // itself is NonCancellable.
        withTimeoutOrNull(5.seconds) {
            stateMutex.withLock {
                withContext(Dispatchers.IO + NonCancellable) {
                    backend.setState(active.serviceTunnel, Tunnel.State.DOWN, active.config)
                }
            }
        } ?: Timber.tag(name).w("stop: timed out waiting for tunnel DOWN")
        clearActive(serviceTunnelID)
        statusEmitter(serviceTunnelID, "disconnected")
    }

    /**
     * Returns false if this ID is already current. Callers stop the tunnel first. Unlike
     * startTunnel, no WebTunnel endpoints are resolved and no bridges or expiry job are started.
     */
    private suspend fun startTunnelInternal(serviceTunnelId: String): Boolean {
        val active = current
        if (active != null && active.tunnelID == serviceTunnelId) return false
        val r = withContext(Dispatchers.IO) { configHandler.getConfig(serviceTunnelId, networkMonitor.current()) }
        if (!r.isPresent) return false
        val config = r.get()
        // Prefix increment: -1 becomes 0 before the name is built, the same numbering as
        // startTunnel.
        val deviceName = "banyan" + ++deviceCounter
        val serviceTunnel = BNNServiceTunnel(deviceName, config, null)
        current = ActiveTunnel(serviceTunnelId, config, serviceTunnel)
        saveActiveTunnelState(serviceTunnelId, true)
        startWatchdog(serviceTunnelId)
        statusEmitter(serviceTunnelId, "connecting")
        try {
            withContext(Dispatchers.IO) {
                stateMutex.withLock { backend.setState(serviceTunnel, Tunnel.State.UP, config) }
            }
        } catch (e: Exception) {
            Timber.tag(name).w(e, "setState(UP) failed — issuing DOWN")
            forceDown(serviceTunnel, config)
            clearActive(serviceTunnelId)
            statusEmitter(serviceTunnelId, "failed")
            return false
        }
        val ok = waitForLiveness(serviceTunnelId)
        statusEmitter(serviceTunnelId, if (ok) "connected" else "failed")
        return ok
    }

    /**
     * Equivalence is judged on the wg-quick text, so a re-resolution that yields the same
     * endpoints and keys causes no backend call.
     */
    private suspend fun swapConfig(active: ActiveTunnel, fresh: Config, reason: String) {
        if (active.config.toWgQuickString() == fresh.toWgQuickString()) {
            Timber.tag(name).d("swapConfig (%s): equivalent — skipping setState(UP)", reason)
            return
        }
        try {
            // The lock is taken on the main thread, so a stop that held it has cleared `current`
            // by now, and a tunnel stopped or switched while its config was re-resolved stays down.
            stateMutex.withLock {
                // Identity (!==) rather than ID equality is checked, so a tunnel restarted under
                // the same ID, which is a new ActiveTunnel, is not touched by a swap resolved for
                // the old one.
                if (current !== active) {
                    Timber.tag(name).d("swapConfig (%s): %s no longer current — skipping", reason, active.tunnelID)
                    return
                }
                // The stored config is replaced only after setState succeeds. A failed swap keeps
                // the previous config for later stops.
                withContext(Dispatchers.IO + NonCancellable) {
                    backend.setState(active.serviceTunnel, Tunnel.State.UP, fresh)
                    active.config = fresh
                }
            }
            Timber.tag(name).i("swapConfig (%s): applied", reason)
        } catch (e: Exception) {
            Timber.tag(name).w(e, "swapConfig (%s): failed — keeping previous config", reason)
        }
    }

    /**
     * Failures are only logged, because callers are already on an error path and go on to clear
     * state anyway.
     */
    private suspend fun forceDown(serviceTunnel: BNNServiceTunnel, config: Config) {
        try {
            withContext(Dispatchers.IO) {
                stateMutex.withLock { backend.setState(serviceTunnel, Tunnel.State.DOWN, config) }
            }
        } catch (e: Exception) {
            Timber.tag(name).w(e, "forceDown failed")
        }
    }

    /**
     * `current` is cleared only if it matches the ID, but the ID is always removed from the
     * persisted set.
     */
    private fun clearActive(serviceTunnelId: String) {
        if (current?.tunnelID == serviceTunnelId) current = null
        saveActiveTunnelState(serviceTunnelId, false)
    }

    /**
     * With ID "A" while "B" is current, this returns null and the verdict is dropped. A null or
     * empty ID returns the current tunnel's ID, or null when none.
     */
    private fun resolveTargetID(serviceTunnelID: String?): String? {
        if (!serviceTunnelID.isNullOrEmpty()) {
            return if (current?.tunnelID == serviceTunnelID) serviceTunnelID else null
        }
        return current?.tunnelID
    }

    /**
     * The checks run in order: not running gives null, a failed ping beats no traffic, and only a
     * tunnel that passes both reports OK.
     */
    private fun computeLiveness(serviceTunnelId: String, status: TunnelStatus): TunnelStatus.Liveness? {
        if (!status.isRunning()) return null
        if (!pingAccessTier(serviceTunnelId)) return TunnelStatus.Liveness.PING_FAILURE
        if (status.hasNoTraffic()) return TunnelStatus.Liveness.NO_RX_OR_TX
        return TunnelStatus.Liveness.OK
    }

    private fun resolveStartFailed(promise: Promise) {
        promise.resolve(NativeResult.fromErrorCode<String>(ErrorCode.SERVICE_TUNNEL_ALREADY_STARTED_OR_CONFIG_MISSING).toJSON())
    }

    private fun resolveStopFailed(promise: Promise) {
        promise.resolve(NativeResult.fromErrorCode<String>(ErrorCode.SERVICE_TUNNEL_MISSING).toJSON())
    }

    /**
     * The set from getStringSet must not be modified in place, so a copy is edited. apply() writes
     * to disk asynchronously.
     */
    private fun saveActiveTunnelState(serviceTunnelId: String, isActive: Boolean) {
        val prefs: SharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val current = prefs.getStringSet(KEY_ACTIVE_TUNNELS, emptySet()) ?: emptySet()
        val newSet: MutableSet<String> = HashSet(current)
        if (isActive) newSet.add(serviceTunnelId) else newSet.remove(serviceTunnelId)
        prefs.edit().putStringSet(KEY_ACTIVE_TUNNELS, newSet).apply()
    }

    /**
     * Copied into a new set, so callers can keep it while saveActiveTunnelState rewrites the
     * stored one.
     */
    private fun getPersistedActiveTunnels(): Set<String> {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getStringSet(KEY_ACTIVE_TUNNELS, emptySet())?.toSet().orEmpty()
    }

    /**
     * Rebuilds in-memory state only: no setState call and no persistence. It assumes the backend
     * tunnel is still up, and emits "connected" without a liveness check.
     */
    private suspend fun attemptTakeover(serviceTunnelID: String): Boolean {
        if (current != null) return false // already something in flight
        val r = withContext(Dispatchers.IO) { configHandler.getConfig(serviceTunnelID, networkMonitor.current()) }
        if (!r.isPresent) {
            Timber.tag(name).w("takeover: config missing for %s", serviceTunnelID)
            return false
        }
        val config = r.get()
        deviceCounter += 1
        val serviceTunnel = BNNServiceTunnel("banyan$deviceCounter", config, null)
        current = ActiveTunnel(serviceTunnelID, config, serviceTunnel)
        startWatchdog(serviceTunnelID)
        configHandler.getServiceTunnelConfig(serviceTunnelID)
            .map { it.getExpiresOn() }
            .filter { expiresOn -> expiresOn > 0 }
            .ifPresent { expiresOn -> scheduleSessionExpiry(serviceTunnelID, expiresOn * 1000) }
        statusEmitter(serviceTunnelID, "connected")
        Timber.tag(name).i("takeover: restored %s", serviceTunnelID)
        return true
    }

    private fun postRecoveryNotification() {
        try {
            val mgr = context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager ?: return
            // From Android 13 on, a user who has turned notifications off gets nothing, and no
            // channel is created.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                !mgr.areNotificationsEnabled()) {
                Timber.tag(name).i("watchdog: notifications disabled by user — skipping")
                return
            }
            // Creating a channel with an existing ID is harmless, so it is created again on every
            // post.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val channel = NotificationChannel(
                    WATCHDOG_CHANNEL_ID,
                    "Tunnel health",
                    NotificationManager.IMPORTANCE_HIGH,
                ).apply {
                    description = "Notifications when the Banyan tunnel needs your attention"
                }
                mgr.createNotificationChannel(channel)
            }
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse("banyan://device_registration")).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or
                        Intent.FLAG_ACTIVITY_CLEAR_TOP
            }
            // FLAG_IMMUTABLE is required for PendingIntents from Android 12 on.
            // FLAG_UPDATE_CURRENT refreshes the existing intent for request code 0.
            val pi = PendingIntent.getActivity(
                context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
            val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Notification.Builder(context, WATCHDOG_CHANNEL_ID)
            } else {
                @Suppress("DEPRECATION") Notification.Builder(context)
            }
            builder
                .setContentTitle("Banyan tunnel disconnected")
                .setContentText("Tap to reopen Banyan and reconnect.")
                .setSmallIcon(context.applicationInfo.icon)
                .setContentIntent(pi)
                .setAutoCancel(true)
            mgr.notify(WATCHDOG_NOTIFICATION_ID, builder.build())
        } catch (e: Exception) {
            Timber.tag(name).w(e, "watchdog: postRecoveryNotification failed")
        }
    }

    /**
     * Re-resolve the tunnel config on the given network, retrying a few times
     * before giving up.
     */
    private suspend fun resolveWithRetry(
        serviceTunnelID: String,
        network: Network,
    ): Optional<TunnelConfigHandler.ConfigResult> {
        // Four attempts with a 250 ms pause after each of the first three, so at most 750 ms of
        // delay on top of the resolution time.
        var attempt = 0
        while (attempt < 4) {
            val r = withContext(Dispatchers.IO) {
                configHandler.getConfigWithWebTunnelEndpoints(serviceTunnelID, network)
            }
            if (r.isPresent) return r
            if (attempt < 3) delay(250.milliseconds)
            attempt += 1
        }
        return Optional.empty()
    }

    /**
     * Cancelling the scope ends the watchdog, expiry and any pending calls, but it issues no
     * setState(DOWN) for a running tunnel.
     */
    fun shutdown() {
        scope.cancel()
        networkMonitor.stop()
        dnsHandler.shutdown()
    }

}
