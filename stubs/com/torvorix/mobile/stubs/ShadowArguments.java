/*
 * The returned collections are plain Java, so nothing crosses into native memory.
 */
package com.torvorix.mobile.stubs;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for React Native's JNI maps: Arguments builds WritableNativeArray/Map, whose native
 * side a JVM lacks. React Native's own Java-only array and map take their place.
 */
@Implements(Arguments.class)
public class ShadowArguments {

    @Implementation
    protected static WritableArray createArray() {
        return new JavaOnlyArray();
    }

    @Implementation
    protected static WritableMap createMap() {
        return new JavaOnlyMap();
    }
}
