/*
 * Builds the entry and exit lines that bridge methods log, with arrows to mark the direction; a
 * call with no args gives empty parentheses, as in "-> name()".
 */
package com.torvorix.mobile.logs;

/**
 * One-line texts for the bridge methods' entry and exit log lines.
 */
public final class BNNLogger {

    private BNNLogger() {
    }

    /**
     * For example, entryLog("getLogLocations", "logs.zip") gives "-> getLogLocations(logs.zip)".
     */
    public static String entryLog(String method, String... args) {
        return "-> " + method + "(" + String.join(", ", args) + ")";
    }

    /**
     * For example, exitLog("getLogLocations", "/files/logs.zip") gives
     * "<- getLogLocations: /files/logs.zip".
     */
    public static String exitLog(String method, String result) {
        return "<- " + method + ": " + result;
    }
}
