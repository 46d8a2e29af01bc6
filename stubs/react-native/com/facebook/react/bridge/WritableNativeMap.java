// Stand-in for React Native.
package com.facebook.react.bridge;

import java.util.LinkedHashMap;

public class WritableNativeMap extends LinkedHashMap<String, Object> implements WritableMap {
    public String getString(String name) {
        return (String) get(name);
    }

    public int getInt(String name) {
        // A missing key throws NullPointerException here; React Native throws NoSuchKeyException.
        return (Integer) get(name);
    }

    public void putString(String key, String value) {
        put(key, value);
    }

    public void putInt(String key, int value) {
        put(key, value);
    }
}
