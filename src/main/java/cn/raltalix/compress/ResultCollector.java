/*
 * Resolves the promise from the latest setup with notifySuccess's map; without a prior setup,
 * notifySuccess throws NullPointerException.
 */
package cn.raltalix.compress;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.WritableMap;

public class ResultCollector {
    private Promise promise;

    public void setup(Promise promise, boolean multiple) {
        this.promise = promise;
    }

    public void notifySuccess(WritableMap result) {
        promise.resolve(result);
    }
}
