package com.torvorix.mobile.servicetunnel

import com.wireguard.android.backend.Tunnel
import com.wireguard.config.Config
import kotlinx.coroutines.sync.withLock

/**
 * Bring a tunnel online under the provided [config], holding [stateMutex].
 */
internal suspend fun TunnelStore.setUpTunnel(
    serviceTunnel: BNNServiceTunnel,
    config: Config,
): Tunnel.State = stateMutex.withLock {
    // Holding stateMutex keeps this from interleaving with the locked teardown.
    backend.setState(serviceTunnel, Tunnel.State.UP, config)
}
