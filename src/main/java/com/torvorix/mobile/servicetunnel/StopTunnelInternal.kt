package com.torvorix.mobile.servicetunnel

import com.wireguard.android.backend.Tunnel
import timber.log.Timber

/**
 * Bring the tunnel down with its cached config, without taking
 * [stateMutex]. Backend exceptions are logged and swallowed.
 */
internal fun TunnelStore.stopTunnelInternal(active: TunnelStore.ActiveTunnel): Any = try {
    // Takes no lock, so it can run where stateMutex is already held; Mutex is not reentrant.
    backend.setState(active.serviceTunnel, Tunnel.State.DOWN, active.config)
} catch (e: Exception) {
    Timber.tag(name).w(e, "setState(DOWN) failed")
}
