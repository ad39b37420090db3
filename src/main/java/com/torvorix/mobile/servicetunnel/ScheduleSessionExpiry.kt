package com.torvorix.mobile.servicetunnel

import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.delay

/**
 * Wait [delayMs], then fire [onSessionExpired] for the tunnel.
 */
internal suspend fun TunnelStore.scheduleSessionExpiry(delayMs: Long, serviceTunnelID: String) {
    // Zero or negative delayMs fires at once; cancelling during the wait skips the expiry.
    delay(delayMs.toDuration(DurationUnit.MILLISECONDS))
    onSessionExpired(serviceTunnelID)
}
