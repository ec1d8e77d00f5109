/*
 * Gives JavaScript string key-value storage backed by a private SharedPreferences file named
 * "shared". Reads resolve a promise, while writes and removals return nothing to the caller.
 */
package com.rensara.preferences;

import android.content.Context;
import android.content.SharedPreferences;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

public class PreferencesModule extends ReactContextBaseJavaModule {
    SharedPreferences sharedPreferences;

    public PreferencesModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.sharedPreferences = reactContext.getSharedPreferences("shared", Context.MODE_PRIVATE);
    }

    @Override
    public String getName() {
        return "Preferences";
    }

    @ReactMethod
    public void getShared(String key, Promise promise) {
        // Resolves null when the key has no stored string.
        promise.resolve(sharedPreferences.getString(key, null));
    }

    @ReactMethod
    public void setShared(String key, String value) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(key, value);
        // apply updates the in-memory preferences at once and writes to disk asynchronously. A
        // getShared issued right after setShared sees the new value, but no write failure is
        // reported back to JavaScript.
        editor.apply();
    }

    @ReactMethod
    public void removeShared(String key) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // Removing a key that does not exist is harmless. Later getShared calls for it resolve
        // null.
        editor.remove(key);
        editor.apply();
    }
}
