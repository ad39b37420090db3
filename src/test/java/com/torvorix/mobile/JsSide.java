/*
 * Stands in for the JavaScript caller of the native modules. modules asks the running
 * MainApplication's host for its packages and builds only SecurityPackage's modules for the given
 * context; module picks one of them by class. Call records how a promise settled. until keeps
 * idling the main looper so that work posted back to it can finish, and fails the test after
 * twenty seconds.
 */
package com.torvorix.mobile;

import static org.junit.Assert.assertTrue;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.torvorix.mobile.modules.SecurityPackage;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Does the JS side's part: modules come from the running MainApplication's package, and each
 * call gets a promise that records how it settled.
 */
final class JsSide {
    private JsSide() {
    }

    static List<NativeModule> modules(ReactApplicationContext context) {
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        // getPackages is protected on the host, hence the reflective call.
        List<ReactPackage> packages = ReflectionHelpers.callInstanceMethod(app.getReactNativeHost(), "getPackages");
        List<NativeModule> modules = new ArrayList<>();
        for (ReactPackage p : packages) {
            // MainReactPackage's modules are skipped, so only the app's own modules are built.
            if (p instanceof SecurityPackage) modules.addAll(p.createNativeModules(context));
        }
        return modules;
    }

    static <T extends NativeModule> T module(ReactApplicationContext context, Class<T> type) {
        for (NativeModule m : modules(context)) {
            // Every call builds a fresh set of modules, so two calls return two different
            // instances.
            if (type.isInstance(m)) return type.cast(m);
        }
        // Fails the test when the package has no module of that type.
        throw new AssertionError("no " + type);
    }

    /** A MainActivity launched by Robolectric, made the context's current activity as React Native does. */
    static MainActivity resumeActivity(ReactContext context) {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // onHostResume makes the activity the context's current one; modules that start activities
        // for a result need it, and without it saveFile rejects with NO_ACTIVITY.
        context.onHostResume(activity);
        return activity;
    }

    /** A promise that records what resolve or reject received. */
    static final class Call implements Promise {
        /**
         * Volatile because resolve or reject can run on another thread while the test thread
         * polls.
         */
        volatile boolean settled;
        volatile Object value;
        volatile String code;
        volatile String message;

        @Override
        public void resolve(Object value) {
            this.value = value;
            // settled is written last, so a reader that sees true also sees the value.
            settled = true;
        }

        private void fail(String code, String message) {
            this.code = code;
            this.message = message;
            settled = true;
        }

        @Override public void reject(String code, String message) { fail(code, message); }
        /**
         * When a Throwable stands in for the message, its toString becomes the message; when both
         * are given, the message wins.
         */
        @Override public void reject(String code, Throwable t) { fail(code, String.valueOf(t)); }
        @Override public void reject(String code, String message, Throwable t) { fail(code, message); }
        @Override public void reject(Throwable t) { fail(null, String.valueOf(t)); }
        @Override public void reject(Throwable t, WritableMap userInfo) { fail(null, String.valueOf(t)); }
        /**
         * code stays null for the overloads that give none.
         */
        @Override public void reject(String code, WritableMap userInfo) { fail(code, null); }
        @Override public void reject(String code, Throwable t, WritableMap userInfo) { fail(code, String.valueOf(t)); }
        @Override public void reject(String code, String message, WritableMap userInfo) { fail(code, message); }
        @Override public void reject(String code, String message, Throwable t, WritableMap userInfo) { fail(code, message); }
        @Override public void reject(String message) { fail(null, message); }

        /** Idles the main looper until the call settles (work on Dispatchers.IO posts back to it). */
        Call await() {
            until(() -> settled);
            return this;
        }
    }

    /** Idles the main looper (where TunnelStore runs) until the condition holds. */
    static void until(BooleanSupplier condition) {
        // The twenty-second deadline keeps a call that never settles from hanging the test run.
        long end = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            assertTrue("condition not reached", System.currentTimeMillis() < end);
            // Runs the tasks posted to the main looper, then sleeps briefly so background threads
            // can make progress.
            ShadowLooper.idleMainLooper();
            pause(5);
        }
    }

    static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
