/*
 * JSON key names for NameResolution.
 */
package com.torvorix.mobile.servicetunnel;

/**
 * All these fields must synchronize with NameResolution
 */
public class NameResolutionFieldName {
    public static final String NAME_SERVERS = "name_servers";
    public static final String DNS_SEARCH_DOMAINS = "dns_search_domains";

    private static final String[] fieldNames = new String[] {
            NAME_SERVERS,
            DNS_SEARCH_DOMAINS,
    };

    /**
     * Returns the same shared array on every call, so a caller that changes it changes it for all
     * later callers.
     */
    public static String[] getFieldNames() {
        return fieldNames;
    }
}
