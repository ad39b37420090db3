/*
 * Context and mapping are ignored; init returns at once.
 */
package com.torvorix.mobile.stubs;

import android.content.Context;

import com.facebook.soloader.ExternalSoMapping;
import com.facebook.soloader.SoLoader;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for React Native's native loader: SoLoader.init needs the app's native library
 * directory and React Native's native libraries, which a JVM has neither of. Nothing is loaded.
 */
@Implements(SoLoader.class)
public class ShadowSoLoader {

    @Implementation
    protected static void init(Context context, ExternalSoMapping mapping) {
    }
}
