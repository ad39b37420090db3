/*
 * Callback that TunnelConfigHandler invokes after each config is stored in its map.
 */
package com.torvorix.mobile.servicetunnel;

public interface TunnelConfigEventListener {
    void configChanged();
}
