/*
 * An empty map gives a Statistics with no peers.
 */
package com.wireguard.android.backend;

import com.wireguard.crypto.Key;

import java.util.Map;

/**
 * Stand-in helper for the device's WireGuard backend: Statistics' constructor and add() are
 * package-private, so the backend stand-in builds its figures here.
 */
public final class StatisticsOf {
    private StatisticsOf() {
    }

    /** Each peer's {rx bytes, tx bytes, latest handshake epoch millis}. */
    public static Statistics peers(Map<Key, long[]> figures) {
        Statistics stats = new Statistics();
        figures.forEach((key, f) -> stats.add(key, f[0], f[1], f[2]));
        return stats;
    }
}
