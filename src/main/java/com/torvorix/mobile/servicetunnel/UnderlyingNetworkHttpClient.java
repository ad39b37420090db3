package com.torvorix.mobile.servicetunnel;

import android.net.Network;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import timber.log.Timber;

/**
 * HTTP client that opens its connections through a given physical
 * {@link android.net.Network} (as observed by {@link UnderlyingNetworkMonitor})
 * instead of the default route, so requests do not go through the VPN.
 *
 * <p>TLS server certificates are verified with the system default trust store.
 */
public final class UnderlyingNetworkHttpClient {

    private static final String TAG = "UnderlyingNetworkHttpClient";
    private static final int CHUNK = 4096;

    /** A completed HTTP response. */
    public static final class Response {
        public final int status;
        public final String body;
        public Response(int status, String body) { this.status = status; this.body = body; }
    }

    /**
     * One daemon worker runs every fetch in turn, so requests queue behind each other and the
     * thread never keeps the process alive.
     */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "UnderlyingNetworkHttp");
        t.setDaemon(true);
        return t;
    });

    /**
     * Performs an HTTP request over the given physical {@link Network} on a
     * background thread. The body is sent only when non-empty.
     */
    public static Future<Response> fetch(final Network network, final String method,
                                         final String url,
                                         final Map<String, String> reqHeaders,
                                         final String body, final int timeoutMs) {
        return EXECUTOR.submit(new Callable<Response>() {
            @Override
            public Response call() throws Exception {
                URL u = new URL(url);
                // Opening through the Network binds the socket to that physical network rather
                // than the default route.
                HttpURLConnection c = (HttpURLConnection) network.openConnection(u);
                try {
                    c.setConnectTimeout(timeoutMs);
                    c.setReadTimeout(timeoutMs);
                    c.setRequestMethod(method);
                    c.setInstanceFollowRedirects(true);
                    // reqHeaders must not be null; an empty map adds no headers.
                    for (Map.Entry<String, String> e : reqHeaders.entrySet()) {
                        c.setRequestProperty(e.getKey(), e.getValue());
                    }
                    // A null or empty body leaves doOutput off, so no request body is written.
                    if (body != null && !body.isEmpty()) {
                        c.setDoOutput(true);
                        try (OutputStream os = c.getOutputStream()) {
                            os.write(body.getBytes(StandardCharsets.UTF_8));
                        }
                    }
                    int status = c.getResponseCode();
                    // Status 400 and above reads the error stream; if that is null, readFully
                    // returns an empty string.
                    InputStream in = (status >= 400) ? c.getErrorStream() : c.getInputStream();
                    String text = readFully(in);
                    // bodyLen counts chars of the decoded text, not bytes.
                    Timber.tag(TAG).i("fetch %s %s \u2192 status=%d bodyLen=%d (via underlying network)",
                        method, redact(url), status, text.length());
                    return new Response(status, text);
                } finally {
                    // Runs on failure too; exceptions thrown here reach the caller as an
                    // ExecutionException from Future.get().
                    c.disconnect();
                }
            }
        });
    }

    private static String readFully(InputStream in) throws IOException {
        if (in == null) return "";
        // Closes the stream it was given, including the connection's input or error stream.
        try (InputStream ins = in; ByteArrayOutputStream acc = new ByteArrayOutputStream()) {
            byte[] buf = new byte[CHUNK];
            int n;
            while ((n = ins.read(buf)) > 0) acc.write(buf, 0, n);
            return new String(acc.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    /** Strips the query string so it does not end up in logs. */
    private static String redact(String url) {
        int q = url.indexOf('?');
        return q < 0 ? url : url.substring(0, q) + "?...";
    }

    private UnderlyingNetworkHttpClient() {}
}
