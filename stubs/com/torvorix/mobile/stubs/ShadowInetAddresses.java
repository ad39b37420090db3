/*
 * Only dotted-quad or colon-bearing text reaches the JVM parser; anything refused throws
 * IllegalArgumentException, as the platform method does.
 */
package com.torvorix.mobile.stubs;

import android.net.InetAddresses;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.regex.Pattern;

/**
 * Stand-in for the device's numeric-address parser: the device accepts address literals only,
 * while Robolectric's parses by name lookup, so a host name would pass for an address (and be
 * looked up off this machine). Literals are parsed here without any lookup; anything else is
 * refused as on the device.
 */
@Implements(InetAddresses.class)
public class ShadowInetAddresses {
    private static final Pattern IPV4 = Pattern.compile("\\d{1,3}(\\.\\d{1,3}){3}");
    private static final Pattern IPV6 = Pattern.compile("[0-9a-fA-F:.]*:[0-9a-fA-F:.]*(%\\w+)?");

    @Implementation
    protected static InetAddress parseNumericAddress(String address) {
        try {
            if (IPV4.matcher(address).matches()) return InetAddress.getByName(address);
            // Brackets make the JVM treat it as an IPv6 literal and refuse it rather than look it up.
            if (IPV6.matcher(address).matches()) return InetAddress.getByName("[" + address + "]");
        } catch (UnknownHostException e) {
            throw new IllegalArgumentException("Not a numeric address: " + address, e);
        }
        throw new IllegalArgumentException("Not a numeric address: " + address);
    }
}
