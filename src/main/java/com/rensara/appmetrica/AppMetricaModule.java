/*
 * Forwards analytics events from JavaScript to the AppMetrica SDK through a React Native module
 * registered as "AppMetrica". Each call maps to exactly one static reportEvent call.
 */
package com.rensara.appmetrica;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;

import io.appmetrica.analytics.AppMetrica;

public class AppMetricaModule extends ReactContextBaseJavaModule {
    public AppMetricaModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "AppMetrica";
    }

    @ReactMethod
    public void reportEvent(String eventName, ReadableMap eventAttributes) {
        // A null attribute map selects the name-only overload. Otherwise the ReadableMap is first
        // converted to a HashMap that the SDK accepts.
        if (eventAttributes == null) {
            AppMetrica.reportEvent(eventName);
        } else {
            AppMetrica.reportEvent(eventName, eventAttributes.toHashMap());
        }
    }
}
