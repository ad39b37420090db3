package com.torvorix.mobile.servicetunnel;

import android.net.DnsResolver;
import android.net.Network;
import android.os.Build;
import android.os.CancellationSignal;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import timber.log.Timber;

/**
 * Walks a DNS CNAME chain against a specific {@link Network}'s DNS servers
 * and returns the last name in the chain.
 *
 * <p>Resolution goes through {@link DnsResolver#rawQuery} so the CNAME-typed
 * answer records can be read from the raw DNS response. DnsResolver is
 * API 29+; on older versions {@link #lookup} returns the input unchanged.
 *
 * <p>Capped at {@value #MAX_HOPS} hops to stop pathological chains.
 */
public final class CNAMEResolver {
    private static final String TAG = "CNAMEResolver";
    /**
     * Standard DNS values: class IN is 1 and type CNAME is 5.
     */
    private static final int CLASS_IN = 1;
    // Upper-bound guard against degenerate DNS chains (e.g. CNAMEs all
    // pointing at each other).
    private static final int MAX_HOPS = 8;
    private static final int TYPE_CNAME = 5;

    // How long a single query waits for its answer.
    private static final long QUERY_TIMEOUT_MS = 2000;

    /**
     * Callbacks run on this shared pool, never on the caller's thread, which stays blocked in
     * await until the answer or the timeout.
     */
    private static final ExecutorService CALLBACK_POOL = Executors.newCachedThreadPool();

    private CNAMEResolver() {
    }

    /** Follows CNAMEs for the given hostname through the network's DNS and returns the terminal hostname. */
    public static String lookup(String fqdn, Network tunnelNetwork) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            Timber.tag(TAG).i("DnsResolver unavailable on API %d, skipping CNAME lookup", Build.VERSION.SDK_INT);
            return fqdn;
        }
        String current = fqdn;
        // Sends at most MAX_HOPS queries. For example, with a -> b -> c, the third query finds no
        // CNAME and c is returned. If the first query fails, fqdn comes back unchanged.
        for (int hop = 0; hop < MAX_HOPS; hop++) {
            String next = queryOnce(current, tunnelNetwork);
            // Stopping on a self-reference ends one-name loops before the hop cap is reached.
            if (next == null || next.isEmpty() || next.equals(current)) {
                break;
            }
            current = next;
        }
        Timber.tag(TAG).i("CNAME chain %s -> %s", fqdn, current);
        return current;
    }

    // Issues one CNAME query through the network and blocks up to the timeout.
    // Returns null on any failure (error, empty answer, timeout) so the caller
    // terminates the chain with the current hostname.
    private static String queryOnce(String name, Network tunnelNetwork) {
        AtomicReference<byte[]> answer = new AtomicReference<>(null);
        CountDownLatch done = new CountDownLatch(1);
        CancellationSignal cancel = new CancellationSignal();
        try {
            DnsResolver.getInstance().rawQuery(
                    tunnelNetwork,
                    name,
                    CLASS_IN,
                    TYPE_CNAME,
                    DnsResolver.FLAG_EMPTY,
                    CALLBACK_POOL,
                    cancel,
                    new DnsResolver.Callback<byte[]>() {
                        @Override
                        public void onAnswer(byte[] bytes, int rcode) {
                            // Only rcode 0 (NOERROR) keeps the bytes. Any other rcode leaves
                            // answer null, which parseFirstCNAME treats as end of chain.
                            if (rcode == 0) {
                                answer.set(bytes);
                            }
                            done.countDown();
                        }

                        @Override
                        public void onError(DnsResolver.DnsException error) {
                            Timber.tag(TAG).d(error, "CNAME query failed for %s", name);
                            done.countDown();
                        }
                    });
            if (!done.await(QUERY_TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
                // Cancels the outstanding request so a late callback has no effect.
                cancel.cancel();
                Timber.tag(TAG).w("CNAME query for %s timed out after %dms", name, QUERY_TIMEOUT_MS);
                return null;
            }
        } catch (InterruptedException interrupted) {
            // Restores the interrupt flag so callers further up can still see the interruption.
            Thread.currentThread().interrupt();
            return null;
        } catch (Exception e) {
            Timber.tag(TAG).w(e, "CNAME query for %s could not be issued", name);
            return null;
        }
        return parseFirstCNAME(answer.get());
    }

    // Parses a DNS response packet, skipping past the question section via
    // readName() and returning the first CNAME rdata in the answer section as
    // a dotted hostname. Returns null on any parse failure — including
    // compression-pointer loops — which the caller treats as end-of-chain.
    // Non-CNAME answers (A, TXT, etc.) also return null: we only walk CNAMEs.
    static String parseFirstCNAME(byte[] response) {
        // The DNS header is 12 bytes, with QDCOUNT at offset 4 and ANCOUNT at offset 6.
        if (response == null || response.length < 12) {
            return null;
        }
        int qdCount = readU16(response, 4);
        int anCount = readU16(response, 6);
        if (anCount == 0) {
            return null;
        }
        int[] nextPos = new int[1];
        int pos = 12;
        for (int q = 0; q < qdCount; q++) {
            if (readName(response, pos, nextPos) == null) {
                return null;
            }
            // Skips QTYPE and QCLASS, which are 2 bytes each.
            pos = nextPos[0] + 4;
        }
        for (int a = 0; a < anCount; a++) {
            if (readName(response, pos, nextPos) == null) {
                return null;
            }
            int recStart = nextPos[0];
            // After the owner name comes a fixed 10-byte header: TYPE, CLASS, TTL and RDLENGTH,
            // with RDLENGTH at offset +8.
            if (recStart + 10 > response.length) {
                return null;
            }
            int rType = readU16(response, recStart);
            int rdLength = readU16(response, recStart + 8);
            int rdStart = recStart + 10;
            if (rdStart + rdLength > response.length) {
                return null;
            }
            if (rType == TYPE_CNAME) {
                // CNAME rdata may hold compression pointers into the whole packet, so it is read
                // from the full response, not from a slice.
                return readName(response, rdStart, null);
            }
            // Non-CNAME records are skipped by their declared length.
            pos = rdStart + rdLength;
        }
        return null;
    }

    // Reads a DNS name starting at `pos`, following compression pointers, and
    // returns it as a dotted string. If endHolder is non-null, endHolder[0]
    // is set to the offset AFTER the name in the original byte stream (i.e.
    // past the terminating zero byte or the first pointer). Returns null on
    // malformed input — the caller should abort parsing.
    //
    // Compression-pointer loop protection: the number of steps is capped.
    private static String readName(byte[] data, int pos, int[] endHolder) {
        StringBuilder sb = new StringBuilder();
        int cursor = pos;
        int endAfter = pos;
        boolean jumped = false;
        int safetyCounter = 0;
        // Step budget: a malformed pointer loop terminates (returns null)
        // instead of spinning.
        while (cursor >= 0 && cursor < data.length) {
            // 128 steps covers any legal name, since a name is at most 255 bytes.
            if (++safetyCounter > 128) {
                return null;
            }
            int len = data[cursor] & 0xff;
            if (len == 0) {
                if (!jumped) {
                    endAfter = cursor + 1;
                }
                if (endHolder != null) {
                    endHolder[0] = endAfter;
                }
                return sb.toString();
            }
            // A length byte with the top two bits set marks a pointer. Its 14-bit offset means C0
            // 0C points to offset 12, the first question name.
            if ((len & 0xC0) == 0xC0) {
                if (cursor + 1 >= data.length) {
                    return null;
                }
                int offset = ((len & 0x3F) << 8) | (data[cursor + 1] & 0xff);
                // The name ends in the stream right after the first 2-byte pointer. Later jumps do
                // not move that end.
                if (!jumped) {
                    endAfter = cursor + 2;
                    jumped = true;
                }
                cursor = offset;
                continue;
            }
            cursor++;
            // A label that would run past the packet end aborts the parse.
            if (cursor + len > data.length) {
                return null;
            }
            if (sb.length() > 0) {
                sb.append('.');
            }
            sb.append(new String(data, cursor, len, StandardCharsets.US_ASCII));
            cursor += len;
        }
        return null;
    }

    /**
     * Big-endian (network order) read. Callers make sure offset + 1 is in range.
     */
    private static int readU16(byte[] data, int offset) {
        return ((data[offset] & 0xff) << 8) | (data[offset + 1] & 0xff);
    }
}
