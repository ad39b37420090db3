/*
 * appKey is ignored, and no React instance is created or attached to the view.
 */
package com.torvorix.mobile.stubs;

import com.facebook.react.ReactDelegate;
import com.facebook.react.ReactRootView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in for React Native's JS engine start: Hermes loads through JNI, which a JVM cannot do.
 * loadApp only makes the root view through the delegate's own createRootView() and keeps it as
 * the delegate's root view, so the activity shows that view and runs no JS.
 */
@Implements(ReactDelegate.class)
public class ShadowReactDelegate {
    @RealObject
    private ReactDelegate realDelegate;

    @Implementation
    protected void loadApp(String appKey) {
        ReactRootView rootView = ReflectionHelpers.callInstanceMethod(realDelegate, "createRootView");
        ReflectionHelpers.setField(realDelegate, "mReactRootView", rootView);
    }
}
