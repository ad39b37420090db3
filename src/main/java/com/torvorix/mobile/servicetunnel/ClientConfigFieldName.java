/*
 * JSON key names for the Gson fields of ClientConfig.
 */
package com.torvorix.mobile.servicetunnel;

public class ClientConfigFieldName {
    public static final String WIREGUARD_PRIVATE_KEY = "wireguard_private_key";
    public static final String LOCAL_IP_ADDRESS = "local_ip_address";
    public static final String NAME_RESOLUTION = "name_resolution";

    /**
     * Builds a fresh array on each call, so a caller may change it without affecting other
     * callers.
     */
    public static String[] getFieldNames() {
        return new String[] {
                WIREGUARD_PRIVATE_KEY,
                LOCAL_IP_ADDRESS,
                NAME_RESOLUTION,
        };
    }
}
