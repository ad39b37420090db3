/*
 * Adapts a named WireGuard Config to the backend's Tunnel interface. The name and config are fixed
 * at construction, while the state starts as given and is replaced whenever the backend calls
 * onStateChange.
 */
package com.torvorix.mobile.servicetunnel;

import com.wireguard.android.backend.Tunnel;
import com.wireguard.config.Config;

public class BNNServiceTunnel implements Tunnel {
    private final String name;
    private final Config config;
    private State state;

    public BNNServiceTunnel(String name, Config config, State state) {
        this.name = name;
        this.config = config;
        this.state = state;
    }

    @Override
    public String getName() {
        return name;
    }

    public Config getConfig() {
        return config;
    }

    public State getState() {
        return state;
    }

    @Override
    public void onStateChange(State newState) {
        this.state = newState;
    }
}
