package com.torvorix.mobile.servicetunnel;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Per-tunnel accessible access-tier list: a plain map of {@code tunnel_id} → list of
 * {@code { "ip", "resolved_cname" }} entries.
 */
public final class ConnectedAccessTiers {

    /**
     * One accessible access tier carried by a tunnel. It is plain data that serializes with
     * GSON to {@code ip} and {@code resolved_cname}.
     */
    public static final class Entry {
        /** The access tier's address; never null. */
        @Expose @SerializedName("ip") private final String ip;
        /** The access tier's resolved name; never null. */
        @Expose @SerializedName("resolved_cname") private final String resolvedCName;

        /**
         * Null arguments become empty strings, so every serialized entry carries both keys.
         */
        public Entry(String ip, String resolvedCName) {
            this.ip = ip == null ? "" : ip;
            this.resolvedCName = resolvedCName == null ? "" : resolvedCName;
        }
    }

    /**
     * One map is shared by the whole process and by all threads. It is keyed by tunnel id, and the
     * last set wins.
     */
    private static final Map<String, List<Entry>> BY_TUNNEL_ID = new ConcurrentHashMap<>();

    private ConnectedAccessTiers() {}

    /**
     * A null id is ignored. A null list makes ConcurrentHashMap throw NullPointerException.
     */
    public static void set(String tunnelId, List<Entry> entries) {
        if (tunnelId != null) BY_TUNNEL_ID.put(tunnelId, entries);
    }

    /**
     * Never returns null: a null or unknown id yields an immutable empty list.
     */
    public static List<Entry> get(String tunnelId) {
        List<Entry> list = tunnelId == null ? null : BY_TUNNEL_ID.get(tunnelId);
        return list != null ? list : Collections.emptyList();
    }
}
