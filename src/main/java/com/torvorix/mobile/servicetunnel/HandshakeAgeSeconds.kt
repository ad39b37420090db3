package com.torvorix.mobile.servicetunnel

/**
 * Latest WireGuard handshake age across all peers. Returns -1 if no
 * handshake has occurred.
 */
internal suspend fun TunnelStore.handshakeAgeSeconds(active: TunnelStore.ActiveTunnel): Long {
    val stats = backend.getStatistics(active.serviceTunnel)
    var latest = 0L
    for (peer in stats.peers()) {
        val ps = stats.peer(peer) ?: continue
        if (ps.latestHandshakeEpochMillis() > latest) {
            latest = ps.latestHandshakeEpochMillis()
        }
    }
    // Still 0 when no peer reports a handshake, so -1 means none yet.
    if (latest <= 0L) return -1L
    // Truncates to whole seconds: 90,500 ms ago gives 90.
    return (System.currentTimeMillis() - latest) / 1000L
}
