package com.torvorix.mobile.servicetunnel

import java.util.Optional

/**
 * Looks up the tunnel config, with web tunnel endpoints, for the current
 * network.
 */
internal fun TunnelStore.configResultOpt(serviceTunnelID: String): Optional<TunnelConfigHandler.ConfigResult> =
    configHandler.getConfigWithWebTunnelEndpoints(serviceTunnelID, networkMonitor.current())
