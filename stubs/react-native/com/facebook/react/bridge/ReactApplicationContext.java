// Stand-in for React Native.
package com.facebook.react.bridge;

import android.content.Context;

import java.util.function.BiConsumer;

public class ReactApplicationContext extends ReactContext {
    /**
     * Takes an event sink; React Native's constructor takes only a Context.
     */
    public ReactApplicationContext(Context base, BiConsumer<String, Object> jsEvents) {
        super(base, jsEvents);
    }
}
