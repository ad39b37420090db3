/*
 * Snapshot of a tunnel's running state and byte counters, serialized with only its @Expose fields.
 * The constructor derives running from the WireGuard state, and liveness is set separately.
 */
package com.torvorix.mobile.servicetunnel;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;
import com.wireguard.android.backend.Tunnel;

public class TunnelStatus {

    /**
     * Running is true only for State.UP. Liveness stays null until setLiveness is called, and Gson
     * omits null fields by default.
     */
    public TunnelStatus(Tunnel.State tunnelState, long rx, long tx) {
        this.running = tunnelState == Tunnel.State.UP;
        this.rx = rx;
        this.tx = tx;
    }

    @Expose
    private Liveness liveness;

    @Expose
    private boolean running;

    @Expose
    private long rx;

    @Expose
    private long tx;

    public boolean isRunning() {
        return running;
    }

    public void setRunning(boolean running) {
        this.running = running;
    }

    public Liveness getLiveness() {
        return liveness;
    }

    public void setLiveness(Liveness liveness) {
        this.liveness = liveness;
    }

    public long getRx() {
        return rx;
    }

    public void setRx(long rx) {
        this.rx = rx;
    }

    public long getTx() {
        return tx;
    }

    public void setTx(long tx) {
        this.tx = tx;
    }

    /**
     * True when either counter is zero, so rx=500 with tx=0 gives true.
     */
    public boolean hasNoTraffic() {
        return this.rx == 0 || this.tx == 0;
    }

    public String toJSON() {
        Gson gson = new GsonBuilder()
                .disableHtmlEscaping()
                .excludeFieldsWithoutExposeAnnotation()
                .create();
        return gson.toJson(this);
    }

    /**
     * Gson writes these constants by name, for example "PING_FAILURE", not by their int value.
     */
    public enum Liveness {
        OK(0),
        PING_FAILURE(1),
        NO_RX_OR_TX(2);

        private final int value;

        Liveness(int i) {
            this.value = i;
        }
    }

}
