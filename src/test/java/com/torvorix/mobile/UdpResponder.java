/*
 * Binds a loopback UDP socket and at once starts a daemon loop that answers each datagram with the
 * reply function's bytes; dns() plugs in a minimal CNAME responder, clients aim at address(), and
 * close() ends the loop.
 */
package com.torvorix.mobile;

import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.function.UnaryOperator;

/** A UDP server on 127.0.0.1 that answers each datagram it is sent with reply(datagram). */
final class UdpResponder implements AutoCloseable {
    private final DatagramSocket socket;

    UdpResponder(UnaryOperator<byte[]> reply) throws Exception {
        // Port 0 lets the system pick a free port, which port() reads back.
        socket = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
        Thread t = new Thread(() -> {
            byte[] buf = new byte[2048];
            while (!socket.isClosed()) {
                try {
                    DatagramPacket query = new DatagramPacket(buf, buf.length);
                    socket.receive(query);
                    byte[] answer = reply.apply(Arrays.copyOf(buf, query.getLength()));
                    socket.send(new DatagramPacket(answer, answer.length, query.getSocketAddress()));
                } catch (Exception closed) {
                    return;
                }
            }
        }, "udp-responder");
        t.setDaemon(true);
        t.start();
    }

    /** A small DNS server that answers each name in its map with one CNAME record. */
    static UdpResponder dns(Map<String, String> cnames) throws Exception {
        return new UdpResponder(query -> answer(query, cnames));
    }

    int port() {
        return socket.getLocalPort();
    }

    String address() {
        return "127.0.0.1:" + port();
    }

    private static byte[] answer(byte[] query, Map<String, String> cnames) {
        StringBuilder name = new StringBuilder();
        // Skips the 12-byte DNS header and joins the question's labels with dots; each label is a
        // length byte followed by that many ASCII bytes, with no compression pointers.
        int pos = 12;
        while (query[pos] != 0) {
            if (name.length() > 0) name.append('.');
            name.append(new String(query, pos + 1, query[pos], StandardCharsets.US_ASCII));
            pos += query[pos] + 1;
        }
        // After the terminating zero byte come two type and two class bytes: for a.b the zero sits
        // at 16, so the question ends just before 21.
        int questionEnd = pos + 5;
        String target = cnames.get(name.toString());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Header: the query's ID, flags 0x8180 (a response with recursion desired and available,
        // no error), one question, and one answer only when the name is in the map.
        out.writeBytes(new byte[]{query[0], query[1], (byte) 0x81, (byte) 0x80, 0, 1, 0, (byte) (target == null ? 0 : 1), 0, 0, 0, 0});
        out.write(query, 12, questionEnd - 12);
        if (target != null) {
            ByteArrayOutputStream rdata = new ByteArrayOutputStream();
            for (String label : target.split("\\.")) {
                rdata.write(label.length());
                rdata.writeBytes(label.getBytes(StandardCharsets.US_ASCII));
            }
            rdata.write(0);
            // The answer's name is a compression pointer to offset 12, the echoed question name,
            // followed by type CNAME, class IN, a 60-second TTL and the RDATA length.
            out.writeBytes(new byte[]{(byte) 0xC0, 12, 0, 5, 0, 1, 0, 0, 0, 60, 0, (byte) rdata.size()});
            out.writeBytes(rdata.toByteArray());
        }
        return out.toByteArray();
    }

    @Override
    public void close() {
        socket.close();
    }
}
