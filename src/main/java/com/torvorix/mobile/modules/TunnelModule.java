/*
 * Connects JavaScript to a TunnelStore that manages WireGuard service tunnels. The locally built
 * results are resolved as NativeResult JSON, so validation and lookup failures arrive as error
 * codes, not rejections. Many calls just hand their promise to the store. Status flows the other
 * way through the emitVPNStatus callback given to the store, which posts "VPNStatus" device
 * events. VPN permission is a two-step exchange: doVPNRequest and the activity listener share the
 * pending promise in vpnPromise and use request code 1. invalidate detaches the listener and shuts
 * the store down.
 */
package com.torvorix.mobile.modules;

import android.app.Activity;
import android.content.Intent;

import com.torvorix.mobile.logs.BNNLogger;
import com.torvorix.mobile.servicetunnel.BNNSerializable;
import com.torvorix.mobile.servicetunnel.BNNWireGuardKeyPair;
import com.torvorix.mobile.servicetunnel.ConnectedAccessTiers;
import com.torvorix.mobile.servicetunnel.ErrorCode;
import com.torvorix.mobile.servicetunnel.NativeResult;
import com.torvorix.mobile.servicetunnel.ResolvedNames;
import com.torvorix.mobile.servicetunnel.ServiceTunnelConfig;
import com.torvorix.mobile.servicetunnel.TunnelStore;
import com.torvorix.mobile.servicetunnel.UnderlyingNetworkHttpClient;
import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.BaseActivityEventListener;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableMapKeySetIterator;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.wireguard.android.backend.GoBackend;
import com.wireguard.config.BadConfigException;
import com.wireguard.config.ParseException;
import com.wireguard.crypto.KeyFormatException;

import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ExecutionException;

import timber.log.Timber;

public class TunnelModule extends ReactContextBaseJavaModule {
    /**
     * Kept so the module can start the VPN consent activity, register the result listener and emit
     * events.
     */
    private final ReactApplicationContext context;
    /**
     * Created once in the constructor and shut down in invalidate; every tunnel operation goes
     * through it.
     */
    private final TunnelStore tunnelStore;

    /**
     * Holds only the promise of the most recent doVPNRequest; a newer call replaces it before any
     * earlier result arrives.
     */
    private Promise vpnPromise;

    /**
     * Request code 1 matches the one passed to startActivityForResult in doVPNRequest, and results
     * with other codes are ignored. RESULT_OK resolves OK; any other result code, such as the user
     * cancelling the dialog, resolves VPN_REQUEST_DECLINED_OR_INVALID.
     */
    private final ActivityEventListener eventListener = new BaseActivityEventListener() {
        @Override
        public void onActivityResult(final Activity activity, final int requestCode, final int resultCode, final Intent data) {
            if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
                if (vpnPromise != null) {
                    NativeResult<String> result = NativeResult.OK();
                    Timber.tag(getName()).d(BNNLogger.exitLog("doVPNRequest:onActivityResult", result.toString()));
                    vpnPromise.resolve(result.toJSON());
                }
            } else if (requestCode == 1 && vpnPromise != null) {
                NativeResult<String> result = NativeResult.fromErrorCode(ErrorCode.VPN_REQUEST_DECLINED_OR_INVALID);
                Timber.tag(getName()).d(BNNLogger.exitLog("doVPNRequest:onActivityResult", result.toString()));
                vpnPromise.resolve(result.toJSON());
            }
        }
    };

    public TunnelModule(ReactApplicationContext reactContext) {
        super(reactContext);
        context = reactContext;
        context.addActivityEventListener(eventListener);
        // The store receives the application context, and this method as the callback through
        // which it reports tunnel status changes.
        this.tunnelStore = new TunnelStore(reactContext.getApplicationContext(), this::emitVPNStatus);
    }

    @Override
    public String getName() {
        return "TunnelModule";
    }

    @Override
    public void invalidate() {
        super.invalidate();
        // The listener is removed before the store shuts down, so a late activity result no longer
        // reaches this module.
        context.removeActivityEventListener(eventListener);
        tunnelStore.shutdown();
    }

    private void emitVPNStatus(String tunnelId, String status) {
        // Status changes that arrive while no React instance is active are dropped rather than
        // emitted.
        if (!context.hasActiveReactInstance()) {
            return;
        }
        WritableMap params = Arguments.createMap();
        // A missing tunnel id is sent as an explicit null, so the event always carries both keys.
        if (tunnelId != null) {
            params.putString("tunnelId", tunnelId);
        } else {
            params.putNull("tunnelId");
        }
        params.putString("status", status);
        context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit("VPNStatus", params);
    }

    @ReactMethod
    public void doVPNRequest(final Promise promise) {
        Timber.tag(getName()).d(BNNLogger.entryLog("doVPNRequest"));
        vpnPromise = promise;
        // prepare returns null when VPN permission is already granted, and an Intent when the user
        // still has to consent.
        final Intent vpnIntent = GoBackend.VpnService.prepare(context);
        if (vpnIntent != null) {
            try {
                // The outcome arrives later through eventListener, which resolves vpnPromise.
                context.startActivityForResult(vpnIntent, 1, null);
            } catch (final Exception e) {
                Timber.tag(getName()).e(e, "Failed to start VPN request activity");
                // Failing to launch the consent screen is reported with the same code as a
                // refusal, and the promise is resolved, not rejected.
                NativeResult<String> result = NativeResult.fromErrorCode(ErrorCode.VPN_REQUEST_DECLINED_OR_INVALID);
                vpnPromise.resolve(result.toJSON());
                return;
            }
        } else {
            NativeResult<String> result = NativeResult.OK();
            Timber.tag(getName()).d(BNNLogger.exitLog("doVPNRequest", result.toString()));
            vpnPromise.resolve(result.toJSON());
        }
    }

    @ReactMethod
    public void addListener(String eventName) {
        // no-op. DeviceEventEmitter needs this.
    }

    @ReactMethod
    public void removeListeners(double count) {
        // no-op. DeviceEventEmitter needs this.
    }

    @ReactMethod
    public void getServiceTunnelConfig(String tunnelId, Promise promise) {
        Timber.tag(getName()).d(BNNLogger.entryLog("getServiceTunnelConfig", tunnelId));
        // An empty Optional becomes CONFIG_MISSING instead of a rejection.
        Optional<ServiceTunnelConfig> maybeConfig = tunnelStore.getServiceTunnelConfig(tunnelId);
        NativeResult<ServiceTunnelConfig> result;
        if (maybeConfig.isPresent()) {
            result = NativeResult.OK(maybeConfig.get());
        } else {
            result = NativeResult.fromErrorCode(ErrorCode.CONFIG_MISSING);
        }
        Timber.tag(getName()).d(BNNLogger.exitLog("getServiceTunnelConfig", result.toString()));
        promise.resolve(result.toJSON());
    }

    @ReactMethod
    public void isConfigPresent(String tunnelId, Promise promise) {
        Timber.tag(getName()).d(BNNLogger.entryLog("isConfigPresent", tunnelId));
        NativeResult<Boolean> result = NativeResult.OK(tunnelStore.isConfigPresent(tunnelId));
        Timber.tag(getName()).d(BNNLogger.exitLog("isConfigPresent", result.toString()));
        promise.resolve(result.toJSON());
    }

    @ReactMethod
    public void resolveDNS(String jsonConfig, Promise promise) {
        Timber.tag(getName()).d(BNNLogger.entryLog("resolveDNS", "[json hidden]"));
        ServiceTunnelConfig config = BNNSerializable.fromJSON(jsonConfig, ServiceTunnelConfig.class);
        Timber.tag(getName()).d("Tunnel Configuration: %s", config.toJSON());
        // isValid returns an ErrorCode. A bad code ends the call here with that code and no DNS
        // lookup.
        ErrorCode errorCode = config.isValid();
        if (errorCode.isBad()) {
            NativeResult<String> result = NativeResult.fromErrorCode(errorCode);
            Timber.tag(getName()).d(BNNLogger.exitLog("resolveDNS", result.toString()));
            promise.resolve(result.toJSON());
            return;
        }
        NativeResult<List<ResolvedNames>> result = NativeResult.OK(tunnelStore.resolveDNS(config));
        Timber.tag(getName()).d(BNNLogger.exitLog("resolveDNS", result.toString()));
        promise.resolve(result.toJSON());
    }

    @ReactMethod
    public void setConfig(String jsonConfig, Promise promise) {
        Timber.tag(getName()).d(BNNLogger.entryLog("setConfig", "[json hidden]"));
        ServiceTunnelConfig config = BNNSerializable.fromJSON(jsonConfig, ServiceTunnelConfig.class);
        Timber.tag(getName()).d("Tunnel Configuration: %s", config.toJSON());
        // The same validation as resolveDNS. A valid config is then stored, and the store's own
        // ErrorCode is passed through unless it is OK.
        ErrorCode errorCode = config.isValid();
        if (errorCode.isBad()) {
            NativeResult<String> result = NativeResult.fromErrorCode(errorCode);
            Timber.tag(getName()).d(BNNLogger.exitLog("setConfig", result.toString()));
            promise.resolve(result.toJSON());
            return;
        }
        ErrorCode ec = tunnelStore.setConfig(config);
        NativeResult<String> result;
        if (ec == ErrorCode.OK) {
            result = NativeResult.OK();
        } else {
            result = NativeResult.fromErrorCode(ec);
        }
        Timber.tag(getName()).d(BNNLogger.exitLog("setConfig", result.toString()));
        promise.resolve(result.toJSON());
    }

    @ReactMethod
    public void removeConfig(String tunnelId, Promise promise) {
        Timber.tag(getName()).d(BNNLogger.entryLog("removeConfig", tunnelId));
        // This always succeeds
        tunnelStore.removeConfig(tunnelId);
        NativeResult<String> result = NativeResult.OK();
        Timber.tag(getName()).d(BNNLogger.exitLog("removeConfig", result.toString()));
        promise.resolve(result.toJSON());
    }

    @ReactMethod
    public void getTunnelStatus(String tunnelId, Promise promise) {
        // The promise is handed to the store, which settles it; this and the delegating methods
        // below add no logging or mapping of their own.
        tunnelStore.getTunnelStatus(tunnelId, promise);
    }

    @ReactMethod
    public void isTunnelStarted(String tunnelId, Promise promise) {
        tunnelStore.isTunnelStarted(tunnelId, promise);
    }

    @ReactMethod
    public void startTunnel(String tunnelId, Promise promise) {
        tunnelStore.startTunnel(tunnelId, promise);
    }

    @ReactMethod
    public void extendSession(String tunnelId, double millisF, Promise promise) {
        // Bridge gives us a double; the store-level API takes a long, so any
        // fractional part is truncated here.
        tunnelStore.extendSession(tunnelId, (long) millisF, promise);
    }

    @ReactMethod
    public void stopTunnel(String tunnelId, Promise promise) {
        tunnelStore.stopTunnel(tunnelId, promise);
    }

    @ReactMethod
    public void removeAllConfigs(Promise promise) {
        tunnelStore.removeAllConfigs(promise);
    }

    @ReactMethod
    public void reportTunnelHealth(String tunnelId, boolean healthy, Promise promise) {
        tunnelStore.reportTunnelHealth(tunnelId, healthy, promise);
    }

    @ReactMethod
    public void debugForceExpireExtension(String tunnelId, Promise promise) {
        tunnelStore.debugForceExpireExtension(tunnelId, promise);
    }

    @ReactMethod
    public void debugSetPoisonDNS(boolean enabled, String tunnelId, Promise promise) {
        // No-op.
        promise.resolve(NativeResult.OK().toJSON());
    }

    @ReactMethod
    public void setWebTunnel(boolean enabled, String urlOrNull, String p12Base64,
                             String passwordOrNull, String caCertPem, Promise promise) {
        // Only the lengths of the certificate bundle and CA text are logged, with null counted as
        // 0, and the password is not logged.
        Timber.tag(getName()).i("setWebTunnel(enabled=%s, org=%s, p12=%db, ca=%db)",
            enabled, urlOrNull,
            p12Base64 == null ? 0 : p12Base64.length(),
            caCertPem == null ? 0 : caCertPem.length());
        tunnelStore.setWebTunnel(enabled, urlOrNull, p12Base64, passwordOrNull, caCertPem);
        // The store call returns nothing, so OK is resolved whatever it did with the settings.
        promise.resolve(NativeResult.OK().toJSON());
    }

    @ReactMethod
    public void debugPostExpiryNotification(boolean expired, Promise promise) {
        // No-op.
        promise.resolve(NativeResult.OK().toJSON());
    }

    @ReactMethod
    public void fetchViaUnderlying(String method, String urlStr, ReadableMap headersMap,
                                   String body, double timeoutMillisD, Promise promise) {
        try {
            // Copy the non-null string headers into a plain map
            Map<String, String> headersCopy = new HashMap<>();
            // Headers with null values are skipped. A value of another type makes getString throw,
            // which ends in the catch below as UNHANDLED.
            if (headersMap != null) {
                for (ReadableMapKeySetIterator it = headersMap.keySetIterator(); it.hasNextKey(); ) {
                    final String headerName = it.nextKey();
                    String headerValue = headersMap.getString(headerName);
                    if (headerValue != null) {
                        headersCopy.put(headerName, headerValue);
                    }
                }
            }
            Optional<UnderlyingNetworkHttpClient.Response> response = tunnelStore
                    .fetchViaUnderlying(method, urlStr, headersCopy, body, (int) timeoutMillisD);
            if (!response.isPresent()) {
                // An empty response resolves the same UNHANDLED code as an exception, so
                // JavaScript cannot tell the two apart.
                promise.resolve(NativeResult.fromErrorCode(ErrorCode.UNHANDLED).toJSON());
                return;
            }
            UnderlyingNetworkHttpClient.Response resp = response.get();
            // JavaScript receives the HTTP status and body as a plain object inside the OK result,
            // whatever the status value.
            Map<String, Object> result = new HashMap<>();
            result.put("status", resp.status);
            result.put("body", resp.body);
            promise.resolve(NativeResult.OK(result).toJSON());
        } catch (Exception ex) {
            Timber.tag(getName()).w(ex, "fetchViaUnderlying failed");
            promise.resolve(NativeResult.fromErrorCode(ErrorCode.UNHANDLED).toJSON());
        }
    }

    @ReactMethod
    public void reconfigureTunnel(String tunnelId, Promise promise) {
        tunnelStore.reconfigureTunnel(tunnelId, promise);
    }

    @ReactMethod
    public void getHandshakeAgeSeconds(String tunnelId, Promise promise) {
        tunnelStore.getHandshakeAgeSeconds(tunnelId, promise);
    }

    @ReactMethod
    public void getActiveTunnels(Promise promise) {
        tunnelStore.getActiveTunnels(promise);
    }

    @ReactMethod
    public void getWireGuardKeyPair(Promise promise) {
        Timber.tag(getName()).d(BNNLogger.entryLog("getWireGuardKeyPair"));
        BNNWireGuardKeyPair wgKeypair = tunnelStore.getWireGuardKeyPair();
        NativeResult<BNNWireGuardKeyPair> result = NativeResult.OK(wgKeypair);
        // Only the public key is written to the exit log, not the whole key pair.
        Timber.tag(getName()).d(BNNLogger.exitLog("getWireGuardKeyPair", wgKeypair.getPublicKey()));
        promise.resolve(result.toJSON());
    }

    @ReactMethod
    public void pingAccessTier(String tunnelId, Promise promise) {
        Timber.tag(getName()).d(BNNLogger.entryLog("pingAccessTier"));
        // The ping result is returned as OK(true/false); a failed ping is not turned into an error
        // code.
        boolean ok = tunnelStore.pingAccessTier(tunnelId);
        NativeResult<Boolean> result = NativeResult.OK(ok);
        Timber.tag(getName()).d(BNNLogger.exitLog("pingAccessTier", result.toString()));
        promise.resolve(result.toJSON());
    }

    @ReactMethod
    public void getUserFriendlyCIDRs(String tunnelId, Promise promise) {
        Timber.tag(getName()).d(BNNLogger.entryLog("getUserFriendlyCIDRs", tunnelId));
        List<String> userFriendlyCIDRs = tunnelStore.getUserFriendlyCIDRs(tunnelId);
        NativeResult<List<String>> result;
        // An empty list is reported as CONFIG_MISSING, so an OK result always holds at least one
        // CIDR.
        if (userFriendlyCIDRs.size() > 0) {
            result = NativeResult.OK(userFriendlyCIDRs);
        } else {
            result = NativeResult.fromErrorCode(ErrorCode.CONFIG_MISSING);
        }
        Timber.tag(getName()).d(BNNLogger.exitLog("getUserFriendlyCIDRs", result.toString()));
        promise.resolve(result.toJSON());
    }

    @ReactMethod
    public void getConnectedAccessTiers(String tunnelId, Promise promise) {
        Timber.tag(getName()).d(BNNLogger.entryLog("getConnectedAccessTiers", tunnelId));
        // This reads the static ConnectedAccessTiers registry directly, without going through
        // tunnelStore.
        List<ConnectedAccessTiers.Entry> connectedAccessTiers = ConnectedAccessTiers.get(tunnelId);
        NativeResult<List<ConnectedAccessTiers.Entry>> result = NativeResult.OK(connectedAccessTiers);
        Timber.tag(getName()).d(BNNLogger.exitLog("getConnectedAccessTiers", result.toString()));
        promise.resolve(result.toJSON());
    }

    /**
     * Logs the exception and its stack, then maps it to an ErrorCode by testing its type in the
     * order written. The first match wins, and any type not listed maps to UNHANDLED.
     */
    private <E> NativeResult<E> handleException(Exception e) {
        Timber.tag(getName()).d(e);
        Timber.tag(getName()).d(Arrays.toString(e.getStackTrace()));
        if (e instanceof ParseException) {
            return NativeResult.fromErrorCode(ErrorCode.PARSING_FAILURE);
        } else if (e instanceof BadConfigException) {
            return NativeResult.fromErrorCode(ErrorCode.BAD_CONFIG);
        } else if (e instanceof UnknownHostException) {
            return NativeResult.fromErrorCode(ErrorCode.UNKNOWN_HOST);
        } else if (e instanceof KeyFormatException) {
            return NativeResult.fromErrorCode(ErrorCode.BAD_KEY);
        } else if (e instanceof ExecutionException) {
            return NativeResult.fromErrorCode(ErrorCode.EXECUTION_FAILED);
        } else if (e instanceof InterruptedException) {
            return NativeResult.fromErrorCode(ErrorCode.EXECUTION_INTERRUPTED);
        } else {
            return NativeResult.fromErrorCode(ErrorCode.UNHANDLED);
        }
    }
}
