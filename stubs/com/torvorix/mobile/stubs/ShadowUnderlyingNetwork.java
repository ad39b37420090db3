/*
 * Lookups and connections ignore which network they belong to and follow the machine's default
 * routing.
 */
package com.torvorix.mobile.stubs;

import android.net.Network;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetwork;

import java.io.IOException;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;

/**
 * Stand-in for the device's per-network lookups and connections: the platform's Network calls
 * hidden per-network resolver methods that a JVM lacks (NoSuchMethodError). Here they go through
 * this machine's own stack; sockets stay bound as Robolectric's ShadowNetwork records them.
 */
@Implements(Network.class)
public class ShadowUnderlyingNetwork extends ShadowNetwork {

    @Implementation
    protected InetAddress[] getAllByName(String host) throws UnknownHostException {
        return InetAddress.getAllByName(host);
    }

    @Implementation
    protected URLConnection openConnection(URL url) throws IOException {
        return url.openConnection();
    }
}
