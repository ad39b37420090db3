package com.torvorix.mobile.servicetunnel;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Process-wide mirror of the selected zone's WebTunnel credentials.
 *
 * Persisted in SharedPreferences so the values survive a process restart. Static
 * fields keep reads cheap.
 */
public final class WebTunnelConfig {

    /** Base port for the shim. */
    public static final int SHIM_PORT_BASE = 55820;

    private static final String PREFS_NAME = "banyan_webtunnel";
    private static final String KEY_ENABLED = "enabled";
    private static final String KEY_ORG = "org";
    private static final String KEY_P12 = "p12";
    private static final String KEY_PW = "pw";
    private static final String KEY_CA = "ca";

    private static volatile boolean enabled = false;
    private static volatile String org = "", p12 = "", pw = "", ca = "";

    private WebTunnelConfig() {}

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getApplicationContext()
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /** Load the last-known credentials from disk. */
    public static void initFromPrefs(Context ctx) {
        SharedPreferences p = prefs(ctx);
        // Defaults match the static initial values, so a missing preferences file gives disabled
        // with empty strings.
        enabled = p.getBoolean(KEY_ENABLED, false);
        org = p.getString(KEY_ORG, "");
        p12 = p.getString(KEY_P12, "");
        pw = p.getString(KEY_PW, "");
        ca = p.getString(KEY_CA, "");
    }

    /** Update the in-memory values and persist. Null strings are stored as empty. */
    public static void set(Context ctx, boolean e, String o, String bundleB64, String pwd, String caDer) {
        // apply() writes asynchronously; the fields below are set right after, so readers see new
        // values before the disk write completes.
        prefs(ctx).edit()
                .putBoolean(KEY_ENABLED, e)
                .putString(KEY_ORG, o == null ? "" : o)
                .putString(KEY_P12, bundleB64 == null ? "" : bundleB64)
                .putString(KEY_PW, pwd == null ? "" : pwd)
                .putString(KEY_CA, caDer == null ? "" : caDer)
                .apply();
        enabled = e;
        // Same null-to-empty mapping as the stored values, so memory and disk hold the same
        // strings.
        org = o == null ? "" : o;
        p12 = bundleB64 == null ? "" : bundleB64;
        pw = pwd == null ? "" : pwd;
        ca = caDer == null ? "" : caDer;
    }

    /**
     * Values set here or loaded with defaults are never null.
     */
    public static boolean enabled() { return enabled; }
    public static String org() { return org; }
    public static String p12() { return p12; }
    public static String pw() { return pw; }
    public static String ca() { return ca; }
}
