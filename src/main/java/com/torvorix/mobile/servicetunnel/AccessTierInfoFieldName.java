/*
 * Holds the JSON key names of AccessTierInfo as constants, one per serialized field, each matching
 * a SerializedName value there.
 */
package com.torvorix.mobile.servicetunnel;

public class AccessTierInfoFieldName {
    public static final String ID = "id";
    public static final String ORG_ID = "org_id";
    public static final String ACCESS_TIER_ID = "access_tier_id";
    public static final String DNS_SEARCH_DOMAINS = "dns_search_domains";
    public static final String UDP_PORT_NUMBER = "udp_port_number";
    public static final String TUNNEL_IP_ADDRESS = "tunnel_ip_address";
    public static final String CIDRS = "cidrs";
    public static final String WIREGUARD_PUBLIC_KEY = "wireguard_public_key";
    public static final String KEEPALIVE = "keepalive";
    public static final String DOMAINS = "domains";
    public static final String DNS_ENABLED = "dns_enabled";
    public static final String CNAME = "cname";
    public static final String SITE_NAME = "site_name";
    public static final String PUBLIC_CIDRS = "public_cidrs";
    public static final String PUBLIC_DOMAINS = "public_domains";

    /**
     * Builds a new array on each call, in declaration order, so callers may change it freely. A
     * key added above appears in the result only once it is also listed in this array.
     */
    public static String[] getFieldNames() {
        return new String[]{
                ID, ORG_ID, ACCESS_TIER_ID, DNS_SEARCH_DOMAINS, UDP_PORT_NUMBER,
                TUNNEL_IP_ADDRESS, CIDRS, WIREGUARD_PUBLIC_KEY, KEEPALIVE, DOMAINS,
                DNS_ENABLED, CNAME, SITE_NAME, PUBLIC_CIDRS, PUBLIC_DOMAINS
        };
    }
}
