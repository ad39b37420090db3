/*
 * Registers the app's five native modules with React Native and adds no view managers. Every call
 * makes a new instance of each module for the given context. The order of this list is the order
 * in which tests see the modules through JsSide.modules.
 */
package com.torvorix.mobile.modules;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Hands React Native the app's bridge modules; JS reaches them only through this package.
 */
public class SecurityPackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        return Arrays.asList(
                new CertificateModule(reactContext),
                new KeychainModule(reactContext),
                new LogModule(reactContext),
                new MtlsModule(reactContext),
                new TunnelModule(reactContext));
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }
}
