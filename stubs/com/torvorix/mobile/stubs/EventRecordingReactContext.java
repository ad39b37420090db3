/*
 * Reports an active instance even though none runs; emit calls reach no JavaScript, and other
 * modules fall through to the base context.
 */
package com.torvorix.mobile.stubs;

import android.content.Context;

import com.facebook.react.bridge.BridgeReactContext;
import com.facebook.react.bridge.JavaScriptModule;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for React Native's JS runtime as the receiver of events: a context that reports an
 * active instance and keeps each event that RCTDeviceEventEmitter.emit is given, in order.
 */
public class EventRecordingReactContext extends BridgeReactContext {
    /** Each event as {name, data}. */
    public final List<Object[]> events = Collections.synchronizedList(new ArrayList<>());

    public EventRecordingReactContext(Context base) {
        super(base);
    }

    @Override
    public boolean hasActiveReactInstance() {
        return true;
    }

    @Override
    public <T extends JavaScriptModule> T getJSModule(Class<T> jsInterface) {
        if (jsInterface != DeviceEventManagerModule.RCTDeviceEventEmitter.class) {
            return super.getJSModule(jsInterface);
        }
        return jsInterface.cast(Proxy.newProxyInstance(jsInterface.getClassLoader(), new Class<?>[]{jsInterface},
                (proxy, method, args) -> {
                    if (method.getName().equals("emit")) events.add(args);
                    return null;
                }));
    }
}
