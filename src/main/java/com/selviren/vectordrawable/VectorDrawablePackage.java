/*
 * Registers the RNVectorDrawable view manager with React Native and provides no native modules.
 */
package com.selviren.vectordrawable;

import androidx.annotation.NonNull;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class VectorDrawablePackage implements ReactPackage {  
    @NonNull  
    @Override  
    public List<NativeModule> createNativeModules(@NonNull ReactApplicationContext reactContext) {  
        // Returns an immutable empty list, since this package adds only a view.
        return Collections.emptyList();  
    }
  
    @NonNull  
    @Override  
    public List<ViewManager> createViewManagers(@NonNull ReactApplicationContext reactContext) {  
  
        // Each call creates a new VectorDrawableManager bound to the given context, so managers
        // are not shared between contexts.
        List<ViewManager> viewManagerList = new ArrayList<>();  
        viewManagerList.add(new VectorDrawableManager(reactContext));

        return viewManagerList;  
    }
  
}
