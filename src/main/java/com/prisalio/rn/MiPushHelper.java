/*
 * Exposes the MiPush client to JS, each method passing its arguments straight to the matching
 * MiPushClient call together with the React application context. Apart from registerPush, which
 * takes the app id and key, every call passes null as its last argument, and none of them reports
 * a result back to JS.
 */
package com.prisalio.rn;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.xiaomi.mipush.sdk.MiPushClient;

public class MiPushHelper extends ReactContextBaseJavaModule {
    public MiPushHelper(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @ReactMethod
    public void setAlias(String alias){
        MiPushClient.setAlias(getReactApplicationContext(), alias,null);
    }

    @ReactMethod
    public void unsetAlias(String alias){
        MiPushClient.unsetAlias(getReactApplicationContext(),alias,null);
    }

    @ReactMethod
    public void subscribe(String topic){
        MiPushClient.subscribe(getReactApplicationContext(), topic,null);
    }

    @ReactMethod
    public void unsubscribe(String topic){
        MiPushClient.unsubscribe(getReactApplicationContext(),topic,null);
    }

    @ReactMethod
    public void setAccount(String account){
        MiPushClient.setUserAccount(getReactApplicationContext(),account,null);
    }

    @ReactMethod
    public void unSetAccount(String account){
        MiPushClient.unsetUserAccount(getReactApplicationContext(),account,null);
    }

    @ReactMethod
    public void registerPush(String appId, String appKey){
        MiPushClient.registerPush(getReactApplicationContext(),appId, appKey);
    }

    @Override
    public String getName() {
        return "MiPushHelper";
    }
}
