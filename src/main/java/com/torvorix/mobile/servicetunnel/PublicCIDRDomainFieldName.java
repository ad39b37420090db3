/*
 * JSON key names for PublicCIDRDomain; getFieldNames returns a new array on each call.
 */
package com.torvorix.mobile.servicetunnel;

public class PublicCIDRDomainFieldName {
    public static final String INCLUDE = "include";
    public static final String EXCLUDE = "exclude";

    public static String[] getFieldNames() {
        return new String[] {
                INCLUDE,
                EXCLUDE,
        };
    }
}
