/*
 * Exposes one JavaScript-callable method, startPay, under the JS name PayModule; it hands the
 * order text, signature and signature type, with the current activity, to the payment library.
 */
package com.prisalio.rn;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.torvivel.payment.KBZPay;

public class PayModule extends ReactContextBaseJavaModule {

    public PayModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @ReactMethod
    public void startPay(String orderInfo, String sign, String signType) {
        KBZPay.startPay(getCurrentActivity(), orderInfo, sign, signType);
    }

    @Override
    public String getName() {
        return "PayModule";
    }
}
