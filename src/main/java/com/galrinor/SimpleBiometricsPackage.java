/*
 * Registers one native module, SimpleBiometricsModule, with React Native when the package is added
 * to a host, and contributes no view managers.
 */
package com.galrinor;

import androidx.annotation.NonNull;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SimpleBiometricsPackage implements ReactPackage{
    @Override
    public List<NativeModule> createNativeModules(@NonNull ReactApplicationContext reactContext) {
        // Each call builds a new mutable list holding a new module bound to the given context.
        List<NativeModule> modules = new ArrayList<>();
        modules.add(new SimpleBiometricsModule(reactContext));
        return modules;
    }

    @Override
    public List<ViewManager> createViewManagers(@NonNull ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }
}
