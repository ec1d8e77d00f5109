/*
 * Forwards in-app events from JavaScript to the AppsFlyer SDK through a native module named
 * "AppsFlyer". It passes the current Activity along with the event name and values, so logging
 * depends on an Activity being attached.
 */
package com.rensara.appsflyer;

import android.app.Activity;

import com.appsflyer.AppsFlyerLib;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;

import java.util.HashMap;

public class AppsFlyerModule extends ReactContextBaseJavaModule {
    public AppsFlyerModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "AppsFlyer";
    }

    @ReactMethod
    public void logEvent(String eventName, ReadableMap eventValues) {
        // When no Activity is attached, the event is dropped without any error, because logEvent
        // is only reached with a non-null activity.
        Activity activity = getCurrentActivity();
        if (activity != null) {
            // A null value map is replaced by an empty HashMap, so the SDK always receives a map.
            if (eventValues == null) {
                AppsFlyerLib.getInstance().logEvent(activity, eventName, new HashMap<String, Object>());
            } else {
                AppsFlyerLib.getInstance().logEvent(activity, eventName, eventValues.toHashMap());
            }
        }
    }
}
