/*
 * Unlike the platform call, which returns at once, rawQuery here blocks its caller for up to a
 * second; network, flags and the cancellation signal are ignored.
 */
package com.torvorix.mobile.stubs;

import android.net.DnsResolver;
import android.net.Network;
import android.os.CancellationSignal;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.Executor;

/**
 * Stand-in for the device's DNS resolver: DnsResolver.rawQuery needs the device's resolver
 * daemon. The query goes over UDP to the DNS server that the system property {@value #SERVER}
 * names ("host:port", on this machine), and the answer's bytes and rcode reach the callback on the
 * given executor. With no server named, or no answer, the callback gets an error.
 */
@Implements(DnsResolver.class)
public class ShadowDnsResolver {
    public static final String SERVER = "stubs.dns.server";
    private static final int TIMEOUT_MS = 1000;

    @Implementation
    protected void rawQuery(Network network, String domain, int nsClass, int nsType, int flags,
                            Executor executor, CancellationSignal cancellationSignal,
                            DnsResolver.Callback<? super byte[]> callback) {
        String server = System.getProperty(SERVER);
        try (DatagramSocket socket = new DatagramSocket()) {
            if (server == null) throw new IllegalStateException(SERVER + " is not set");
            int colon = server.lastIndexOf(':');
            socket.setSoTimeout(TIMEOUT_MS);
            byte[] query = query(domain, nsClass, nsType);
            socket.send(new DatagramPacket(query, query.length,
                    new InetSocketAddress(server.substring(0, colon), Integer.parseInt(server.substring(colon + 1)))));
            // Answers longer than 512 bytes are cut to 512 here, and every failure is reported as
            // ERROR_SYSTEM.
            DatagramPacket answer = new DatagramPacket(new byte[512], 512);
            socket.receive(answer);
            byte[] bytes = Arrays.copyOf(answer.getData(), answer.getLength());
            executor.execute(() -> callback.onAnswer(bytes, bytes[3] & 0x0F));
        } catch (Exception e) {
            executor.execute(() -> callback.onError(new DnsResolver.DnsException(DnsResolver.ERROR_SYSTEM, e)));
        }
    }

    /** A standard query with recursion desired and one question. */
    private static byte[] query(String domain, int nsClass, int nsType) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(new byte[]{0x12, 0x34, 0x01, 0x00, 0, 1, 0, 0, 0, 0, 0, 0});
        for (String label : domain.split("\\.")) {
            byte[] bytes = label.getBytes(StandardCharsets.US_ASCII);
            out.write(bytes.length);
            out.writeBytes(bytes);
        }
        out.write(0);
        out.writeBytes(new byte[]{(byte) (nsType >> 8), (byte) nsType, (byte) (nsClass >> 8), (byte) nsClass});
        return out.toByteArray();
    }
}
