/*
 * Registers this app's native modules with React Native: createNativeModules builds a new instance
 * of each of the seven modules, NativeHelper among them, for the given context. createViewManagers
 * supplies no native views.
 */
package com.prisalio.rn;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PluginManager implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        List<NativeModule> modules = new ArrayList<>(1);
        modules.add(new NativeHelper(reactContext));
        modules.add(new ShareModule(reactContext));
        modules.add(new BitmapModule(reactContext));
        modules.add(new ImageColorModule(reactContext));
        modules.add(new PayModule(reactContext));
        modules.add(new MiPushHelper(reactContext));
        modules.add(new CodeUpdater(reactContext));
        return modules;
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        // No custom native views are registered, so an empty immutable list is returned.
        return Collections.emptyList();
    }
}
