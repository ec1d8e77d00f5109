/*
 * Exposes an ImageView to React Native as the native view named RNVectorDrawable. View creation
 * and the resourceName, resizeMode and tintColor props are each passed unchanged to static helpers
 * in VectorDrawableManagerImpl, so this class holds no drawing logic of its own.
 */
package com.selviren.vectordrawable;

import android.widget.ImageView;

import androidx.annotation.NonNull;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;

public class VectorDrawableManager extends SimpleViewManager<ImageView> {
    @NonNull  
    @Override  
    public String getName() {  
        return "RNVectorDrawable";  
    }

    ReactApplicationContext mCallerContext;  
  
    /**
     * Keeps the application context handed in by VectorDrawablePackage in mCallerContext.
     */
    public VectorDrawableManager(ReactApplicationContext reactContext) {  
        mCallerContext = reactContext;  
    }  
  
    @NonNull  
    @Override  
    protected ImageView createViewInstance(@NonNull ThemedReactContext reactContext) {  
        return VectorDrawableManagerImpl.createViewInstance(reactContext);  
    }

    @ReactProp(name = "resourceName")  
    public void setResourceName(ImageView view, String resourceName) {  
        VectorDrawableManagerImpl.setResourceName(view, resourceName);  
    }

    @ReactProp(name = "resizeMode")  
    public void setResizeMode(ImageView view, String resizeMode) {  
        VectorDrawableManagerImpl.setResizeMode(view, resizeMode);  
    }

    /**
     * customType Color makes React Native convert the JS color to an Integer, and null arrives
     * when the prop is unset or removed.
     */
    @ReactProp(name = "tintColor", customType = "Color")  
    public void setTintColor(ImageView view, Integer color) {  
        VectorDrawableManagerImpl.setTintColor(view, color);  
    }
  
}
