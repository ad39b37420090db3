/*
 * Pairs a pending bridge promise with optional bytes to write once an activity returns.
 */
package com.torvorix.mobile.modules;

import com.facebook.react.bridge.Promise;

class ActivityData {
    public Promise promise;
    public byte[] bytes;

    public ActivityData(Promise promise, byte[] bytes) {
        this.promise = promise;
        this.bytes = bytes;
    }
}
