// Stand-in for React Native.
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

import java.lang.reflect.Proxy;
import java.util.function.BiConsumer;

public class ReactContext extends ContextWrapper {
    private final BiConsumer<String, Object> jsEvents;

    public ReactContext(Context base, BiConsumer<String, Object> jsEvents) {
        super(base);
        this.jsEvents = jsEvents;
    }

    public Activity getCurrentActivity() {
        // Always null, unlike React Native while an activity is shown.
        return null;
    }

    public <T> T getJSModule(Class<T> emitter) {
        return emitter.cast(Proxy.newProxyInstance(emitter.getClassLoader(), new Class<?>[]{emitter}, (proxy, method, args) -> {
            // Every call, whatever the method, goes to the sink.
            jsEvents.accept((String) args[0], args[1]); // emit(eventName, data)
            return null;
        }));
    }
}
