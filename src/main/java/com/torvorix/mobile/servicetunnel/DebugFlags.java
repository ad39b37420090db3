package com.torvorix.mobile.servicetunnel;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Process-wide debug flags. In this build they hold no state: {@link #poisonDNSEnabled()}
 * is always {@code false} and {@link #poisonDNSAddr()} is its inert default.
 */
public final class DebugFlags {

  private DebugFlags() {}

  /** Default junk address for DNS poisoning. */
  private static final String DEFAULT_POISON_ADDR = "192.0.2.1";
  private static final String KEY_POISON_DNS = "poison_dns";
  private static final String KEY_POISON_DNS_ADDR = "poison_dns_addr";
  private static final String PREFS_NAME = "banyan_debug_flags";
  private static volatile String poisonDNSAddr = DEFAULT_POISON_ADDR;
  private static volatile boolean poisonDNSEnabled;

  /**
   * Goes through the application context so the preferences do not depend on an activity. Mode 0
   * is private to the app.
   */
  private static SharedPreferences prefs(Context context) {
    return context.getApplicationContext().getSharedPreferences(PREFS_NAME, 0);
  }

  /** No-op in this build. */
  public static void initFromPrefs(Context context) {}

  /**
   * Always false here, so callers never take the poisoning path.
   */
  public static boolean poisonDNSEnabled() {
    return false;
  }

  /**
   * Ignores the volatile field and always returns the default address.
   */
  public static String poisonDNSAddr() {
    return DEFAULT_POISON_ADDR;
  }

  /** No-op in this build; cannot enable DNS poisoning. */
  public static void setPoisonDNS(Context context, boolean enabled, String poisonDNSAddr) {}
}
