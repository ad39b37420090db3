package com.torvorix.mobile.servicetunnel;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Arrays;

import timber.log.Timber;

public class Pinger {
    private static final int DEFAULT_TIMEOUT = 1000;

    public static String getName() { return "Pinger"; }

    /**
     * Do a ping from the client-side. The ping is successful if the remote host can be reached
     * within the timeout (1000 milliseconds).
     * @param ip: the host to get a ping.
     * @return true if the ping was successful, otherwise false.
     */
    public static boolean ping(String ip) {
        try {
            // isReachable may fall back to a TCP connect on port 7 when ICMP is not permitted, so
            // false can mean blocked rather than down.
            return InetAddress.getByName(ip).isReachable(DEFAULT_TIMEOUT);
        } catch (IOException ex) {
            Timber.tag(getName()).d(ex);
            Timber.tag(getName()).d(Arrays.toString(ex.getStackTrace()));
            return false;
        }
    }
}
