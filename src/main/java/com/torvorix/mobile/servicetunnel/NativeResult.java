/*
 * Wraps a payload and a numeric error code for JSON output as data and error_code; the static
 * factories build success or error results.
 */
package com.torvorix.mobile.servicetunnel;

import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class NativeResult<T> {
    @Expose
    @SerializedName("error_code")
    private int errorCode;

    @Expose
    @SerializedName("data")
    private T payload;

    /**
     * Leaves errorCode at 0, which is the OK value, and leaves payload null.
     */
    public NativeResult() {
    }

    public NativeResult(T payload, ErrorCode ec) {
        this.payload = payload;
        this.errorCode = ec.getValue();
    }

    public NativeResult(ErrorCode ec) {
        this.errorCode = ec.getValue();
    }

    public void setErrorCode(ErrorCode ec) { this.errorCode = ec.getValue(); }

    public static <E> NativeResult<E> fromErrorCode(ErrorCode ec) {
        return new NativeResult<>(ec);
    }

    public String toJSON() {
        // A null payload is omitted, so fromErrorCode(ErrorCode.BAD_KEY) gives
        // {"error_code":1201}.
        return new GsonBuilder()
                .disableHtmlEscaping()
                .excludeFieldsWithoutExposeAnnotation()
                .create()
                .toJson(this);
    }

    public static NativeResult<String> OK() {
        return new NativeResult<String>(ErrorCode.OK);
    }

    public static <E> NativeResult<E> OK(E payload) {
        return new NativeResult<E>(payload, ErrorCode.OK);
    }

    @Override
    public String toString() {
        return toJSON();
    }

    /**
     * Compares the stored integer, so any result holding 0 is OK whatever its payload.
     */
    public boolean isOK() {
        return this.errorCode == ErrorCode.OK.getValue();
    }
}
