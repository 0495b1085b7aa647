/*
 * Registers a React Native module under the JS name BitmapModule that offers no methods JavaScript
 * can call.
 */
package com.prisalio.rn;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;

public class BitmapModule extends ReactContextBaseJavaModule {

    public BitmapModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "BitmapModule";
    }
}
