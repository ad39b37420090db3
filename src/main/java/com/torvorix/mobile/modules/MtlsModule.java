/*
 * Sends HTTPS GET and POST requests for JavaScript with client-certificate authentication, taking
 * the client keys from the Android keystore. Each call builds a fresh SSLContext from that
 * keystore's key managers and from the trust managers that CompositeX509TrustManager derives from
 * the same keystore. It then sets the headers and returns the response body as lines joined with
 * "\n". The bridge methods resolve the promise with that text; the helpers wrap any failure in
 * Error, and the bridge methods turn it into a rejection with code "MTLS Error".
 */
package com.torvorix.mobile.modules;

import com.torvorix.mobile.CompositeX509TrustManager;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.security.KeyStore;
import java.util.stream.Collectors;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

public class MtlsModule extends ReactContextBaseJavaModule {

    public MtlsModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        // JavaScript looks the module up by this string, so renaming it breaks every caller.
        return "MtlsModule";
    }

    @ReactMethod
    public void get(String urlStr, ReadableArray headers, String authorization, Promise promise) {
        try {
            // The request runs synchronously inside this call. mtlsGet wraps every failure in
            // Error, which is why this catches Throwable rather than Exception.
            promise.resolve(mtlsGet(urlStr, headers, authorization));
        } catch (Throwable e) {
            promise.reject("MTLS Error", e);
        }
    }

    @ReactMethod
    public void post(String urlStr, ReadableArray headers, String authorization, String state, Promise promise) {
        try {
            promise.resolve(mtlsPost(urlStr, headers, authorization, state));
        } catch (Throwable e) {
            promise.reject("MTLS Error", e);
        }
    }

    private String mtlsGet(String urlStr, final ReadableArray headers, String authorization) {
        try {
            SSLContext sslContext = SSLContext.getInstance("TLS");
            // AndroidKeyStore has no backing file or password, so load(null) is the required
            // initialisation; the key manager factory cannot read an unloaded keystore.
            KeyStore clientKeyStore = KeyStore.getInstance("AndroidKeyStore");
            clientKeyStore.load(null);

            KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            // The key managers supply the client certificate the server asks for during the
            // handshake, chosen from this keystore's entries.
            keyManagerFactory.init(clientKeyStore, null);
            TrustManager[] trustManagers = CompositeX509TrustManager.getTrustManagers(clientKeyStore);
            // A null SecureRandom makes the context use the platform default.
            sslContext.init(keyManagerFactory.getKeyManagers(), trustManagers, null);

            URL url = new URL(urlStr);
            HttpsURLConnection con = (HttpsURLConnection) url.openConnection();
            // The authorization header is set before addHeaders, so a header of the same name in
            // headers overwrites it.
            if (authorization != null) {
                con.setRequestProperty("authorization", authorization);
            }
            addHeaders(con, headers);

            // The socket factory must be installed before getInputStream below, because that call
            // opens the connection.
            con.setSSLSocketFactory(sslContext.getSocketFactory());

            // HttpURLConnection throws IOException from getInputStream for error statuses such as
            // 404, so those requests end as rejections rather than returned text.
            BufferedReader reader = new BufferedReader(new InputStreamReader(con.getInputStream()));
            return reader.lines().collect(Collectors.joining("\n"));
        } catch (Throwable e) {
            throw new Error(e);
        }
    }

    /**
     * Each element of headers is a [name, value] pair, as Object.entries gives them.
     */
    private static void addHeaders(HttpsURLConnection con, ReadableArray headers) {
        // A null array adds nothing. Every element must be an array whose first two entries are
        // strings, or getArray/getString throws and the request fails.
        for (int i = 0; headers != null && i < headers.size(); i++) {
            ReadableArray header = headers.getArray(i);
            con.setRequestProperty(header.getString(0), header.getString(1));
        }
    }

    private String mtlsPost(String urlStr, ReadableArray headers, String authorization, String state) {
        try {
            SSLContext sslContext = SSLContext.getInstance("TLS");
            KeyStore clientKeyStore = KeyStore.getInstance("AndroidKeyStore");
            clientKeyStore.load(null);

            KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagerFactory.init(clientKeyStore, null);
            TrustManager[] trustManagers = CompositeX509TrustManager.getTrustManagers(clientKeyStore);
            sslContext.init(keyManagerFactory.getKeyManagers(), trustManagers, null);

            URL url = new URL(urlStr);
            HttpsURLConnection con = (HttpsURLConnection) url.openConnection();
            // A stalled connect or read throws SocketTimeoutException after 15 s or 10 s, and that
            // surfaces as a rejection.
            con.setReadTimeout(10000 /*milliseconds*/);
            con.setConnectTimeout(15000 /* milliseconds */);
            con.setRequestMethod("POST");
            con.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
            con.setRequestProperty("Accept", "application/json");
            // The state is also sent unescaped as a request header, alongside the JSON body below.
            con.setRequestProperty("state", state);
            con.setDoInput(true);
            con.setDoOutput(true);
            if (authorization != null) {
                con.setRequestProperty("authorization", authorization);
            }
            addHeaders(con, headers);
            con.setSSLSocketFactory(sslContext.getSocketFactory());

            // Escape backslashes and quotes so the state stays a single JSON string value
            String escapedState = state == null ? null : state.replace("\\", "\\\\").replace("\"", "\\\"");
            // The writer uses the platform default charset, and the Content-Type header above
            // declares UTF-8. For state a"b the body is {"state":"a\"b"}, and a null state
            // concatenates to {"state":"null"}.
            BufferedWriter os = new BufferedWriter(new OutputStreamWriter(con.getOutputStream()));
            os.write("{\"state\":\"" + escapedState + "\"}");

            os.flush();
            // Closing the stream finishes the request body. The response code and streams are read
            // only after this.
            os.close();

            InputStream inputStream;
            // Only 200 is read as success. Any other status returns the error stream's body as a
            // normal resolved value, not a rejection; a status without a body, such as 204,
            // returns "".
            if (con.getResponseCode() == 200) {
                inputStream = con.getInputStream();
            } else {
                inputStream = con.getErrorStream();
            }
            if (inputStream == null) {
                return "";
            }
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
            return reader.lines().collect(Collectors.joining("\n"));
        } catch (Throwable e) {
            System.out.println("ERROR catch");
            e.printStackTrace();
            throw new Error(e);
        }
    }
}
