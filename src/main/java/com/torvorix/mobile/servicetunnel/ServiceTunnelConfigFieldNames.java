/*
 * Holds the JSON key strings that ServiceTunnelConfig's @SerializedName annotations use, plus an
 * array listing all four.
 */
package com.torvorix.mobile.servicetunnel;

public class ServiceTunnelConfigFieldNames {

    public static final String ENDUSER_CONFIG = "enduser_config";
    public static final String ACCESS_TIERS = "access_tiers";
    public static final String SERVICE_TUNNEL_ID = "service_tunnel_id";
    public static final String EXPIRES_ON = "expires_on";
    private static final String[] fieldNames = {
            ENDUSER_CONFIG, ACCESS_TIERS, SERVICE_TUNNEL_ID, EXPIRES_ON
    };

    /**
     * Returns the shared array instance, so a caller writing into it changes it for every caller.
     */
    public static String[] getFieldNames() { return fieldNames; }

}
