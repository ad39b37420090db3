package com.torvorix.mobile.servicetunnel;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;

import timber.log.Timber;

/**
 * Observes the device's non-VPN physical network so that upstream traffic
 * can be pinned to that {@link Network} and bypass the VPN routing.
 *
 * <p>{@link Listener} callbacks are invoked on the ConnectivityManager
 * callback thread; listeners must dispatch onto their own handler if needed.
 */
public class UnderlyingNetworkMonitor {

    private static final String TAG = "UnderlyingNetworkMonitor";

    /** Listener for underlying-network changes. */
    public interface Listener {
        /**
         * A non-VPN network has become validated and differs from the one
         * last reported.
         */
        void onUnderlyingNetworkChanged(Network network);

        /**
         * The current physical network went away. Listeners should tear
         * down any connections pinned to it.
         */
        void onUnderlyingNetworkLost();
    }

    private final ConnectivityManager cm;
    private final Listener listener;
    private final NetworkRequest request;

    private volatile Network currentNetwork;
    /** True once {@link #start()} has successfully called registerNetworkCallback. */
    private volatile boolean registered;
    /** Last Network we told the listener is usable. Prevents duplicate callbacks on repeated validation updates. */
    private Network lastNotifiedNetwork;
    private ConnectivityManager.NetworkCallback callback;

    public UnderlyingNetworkMonitor(Context ctx, Listener listener) {
        this.cm = (ConnectivityManager) ctx.getApplicationContext()
            .getSystemService(Context.CONNECTIVITY_SERVICE);
        this.listener = listener;
        // Only networks with internet, not VPN and not restricted match, so the VPN itself never
        // triggers callbacks.
        this.request = new NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED)
            .build();
    }

    /** Starts the NetworkCallback. Idempotent. */
    public synchronized void start() {
        // A second start() is a no-op; after a failed registration callback is null, so a later
        // start() tries again.
        if (callback != null) return;
        callback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                synchronized (UnderlyingNetworkMonitor.this) {
                    // Recorded without notifying; the listener hears of a network only once it
                    // reports VALIDATED. A validated network the listener was told of stays
                    // current, so that its loss is reported.
                    if (lastNotifiedNetwork == null) currentNetwork = network;
                }
                Timber.tag(TAG).i("onAvailable: %s (deferring notify until VALIDATED)", network);
            }

            @Override
            public void onLost(Network network) {
                boolean wasCurrent;
                synchronized (UnderlyingNetworkMonitor.this) {
                    // Losing a network other than the current one clears nothing in currentNetwork
                    // and sends no lost callback.
                    wasCurrent = network.equals(currentNetwork);
                    if (wasCurrent) currentNetwork = null;
                    // Also drop from lastNotifiedNetwork so that if the
                    // same Network reappears later, the next VALIDATED
                    // update notifies the listener again.
                    if (network.equals(lastNotifiedNetwork)) {
                        lastNotifiedNetwork = null;
                    }
                }
                Timber.tag(TAG).i("onLost: %s (wasCurrent=%s)", network, wasCurrent);
                // Called outside the lock so a slow listener does not block start(), stop() or
                // current() on other threads.
                if (wasCurrent) listener.onUnderlyingNetworkLost();
            }

            @Override
            public void onCapabilitiesChanged(Network network, NetworkCapabilities caps) {
                boolean validated = caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
                Timber.tag(TAG).d("onCapabilitiesChanged: %s validated=%s", network, validated);
                // Notify only on VALIDATED events, and dedupe against the
                // last-notified Network.
                if (validated) {
                    boolean alreadyNotified;
                    synchronized (UnderlyingNetworkMonitor.this) {
                        // A validated network becomes current, even if onAvailable named another,
                        // unless the listener was told of another that is not yet lost. Dedupe
                        // uses equals, so each network is reported once until it is lost or
                        // stop() runs.
                        if (lastNotifiedNetwork != null && !network.equals(lastNotifiedNetwork)) return;
                        currentNetwork = network;
                        alreadyNotified = network.equals(lastNotifiedNetwork);
                        if (!alreadyNotified) lastNotifiedNetwork = network;
                    }
                    if (!alreadyNotified) {
                        Timber.tag(TAG).i("notifying listener (validated): %s", network);
                        listener.onUnderlyingNetworkChanged(network);
                    }
                }
            }
        };
        try {
            cm.registerNetworkCallback(request, callback);
            registered = true;
            Timber.tag(TAG).i("registered network callback");
        } catch (RuntimeException t) {
            // Intentionally not rethrown: observation stays disabled and
            // `registered` stays false, which isObserving() reports.
            Timber.tag(TAG).e(t,
                "registerNetworkCallback FAILED — underlying-network observation disabled; peer DNS will fall back to system resolver");
            // Clearing callback lets a later start() retry registration.
            callback = null;
            registered = false;
        }
    }

    /** True once {@link #start()} has succeeded. */
    public synchronized boolean isObserving() { return registered; }

    /** Unregisters the callback. Idempotent. */
    public synchronized void stop() {
        if (callback == null) return;
        try {
            // IllegalArgumentException means the callback was not registered; the fields below are
            // reset either way.
            cm.unregisterNetworkCallback(callback);
        } catch (IllegalArgumentException ignored) { /* already unregistered */ }
        callback = null;
        currentNetwork = null;
        // Cleared so that after a later start() the first VALIDATED update notifies again.
        lastNotifiedNetwork = null;
        registered = false;
        Timber.tag(TAG).i("unregistered network callback");
    }

    /** Latest observed physical network, or {@code null}. */
    public synchronized Network current() { return currentNetwork; }
}
