/*
 * Exposes a React Native module named CodeUpdater: update, when an activity is present, builds an
 * RNUpdater on the UI thread and starts checkUpdate, and the JavaScript callback later receives
 * the value passed to onFinishUpdate unless cancelUpdate has cleared the mUpdating flag first.
 */
package com.prisalio.rn;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

public class CodeUpdater extends ReactContextBaseJavaModule {

    /**
     * Gates the callback: it is set once checkUpdate has been started and cleared by
     * onFinishUpdate or cancelUpdate, so each setting of the flag allows at most one callback
     * invocation.
     */
    private boolean mUpdating = false;

    public CodeUpdater(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    private void doUpdate(String url, final Callback callback) {

        RNUpdater updater = new RNUpdater(RNConfig.get_root_path(getReactApplicationContext()),
                new RNUpdater.RNUpdaterNotifier() {
                    @Override
                    public void onStartUpdate(int newVersion) {

                    }

                    @Override
                    public void onProgress(int progress) {

                    }

                    @Override
                    public void onFinishUpdate(int updated) {
                        // A cancelUpdate call after the update started leaves the flag false, so
                        // the result is dropped.
                        if (mUpdating) {
                            callback.invoke(updated);
                            mUpdating = false;
                        }
                    }
                });

        updater.checkUpdate();

        mUpdating = true;
    }

    @ReactMethod
    public void update(final String url, final Callback callback) {
        // With no current activity the request is dropped and the callback is never invoked.
        if (getCurrentActivity() != null) {
            getCurrentActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    doUpdate(url, callback);
                }
            });
        }
    }

    @ReactMethod
    public void cancelUpdate() {
        mUpdating = false;
    }

    @Override
    public String getName() {
        // JavaScript reaches this module under this name.
        return "CodeUpdater";
    }
}
