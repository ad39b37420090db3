package com.torvorix.mobile.servicetunnel

import com.wireguard.android.backend.Tunnel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import timber.log.Timber

/**
 * Bring the tunnel down under [stateMutex], using the cached
 * [TunnelStore.ActiveTunnel.config]. Backend exceptions are logged and
 * swallowed.
 */
internal suspend fun TunnelStore.stopTunnelWithLock(active: TunnelStore.ActiveTunnel): Any =
    // NonCancellable, the wait for the lock included, so the teardown completes even if the
    // caller is cancelled.
    withContext(NonCancellable) {
        stateMutex.withLock {
            withContext(Dispatchers.IO) {
                // Failures are swallowed so the mutex is released normally and the caller never
                // sees a teardown error.
                try {
                    // The cached config is used, so DOWN needs no config lookup.
                    backend.setState(active.serviceTunnel, Tunnel.State.DOWN, active.config)
                } catch (e: Exception) {
                    Timber.tag(name).w(e, "setState(DOWN) failed")
                }
            }
        }
    }
