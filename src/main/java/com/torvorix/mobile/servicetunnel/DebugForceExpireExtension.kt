package com.torvorix.mobile.servicetunnel

import com.facebook.react.bridge.Promise
import timber.log.Timber

/**
 * Force-fire the session expiry immediately: cancel the scheduled
 * countdown, then drive `onSessionExpired` and resolve the promise.
 */
internal suspend fun TunnelStore.debugForceExpireExtension(
    serviceTunnelID: String,
    promise: Promise,
) {
    // Cancelled first so the pending countdown cannot also call onSessionExpired for this tunnel.
    Timber.tag(name).w("[Debug] firing onSessionExpired NOW for %s", serviceTunnelID)
    cancelSessionExpiry()
    onSessionExpired(serviceTunnelID)
    promise.resolve(NativeResult.OK().toJSON())
}
