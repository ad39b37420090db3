/*
 * Declares JSON output for implementers and offers static helpers that parse a string or a reader
 * into any given class with a default Gson instance.
 */
package com.torvorix.mobile.servicetunnel;

import com.google.gson.Gson;

import java.io.InputStreamReader;

public interface BNNSerializable {
    String toJSON();

    static <T> T fromJSON(String json, Class<T> classOfT) {
        return new Gson().fromJson(json, classOfT);
    }

    static <T> T fromJSON(InputStreamReader reader, Class<T> classOfT) {
        return new Gson().fromJson(reader, classOfT);
    }
}
