/*
 * Exposes fixed app and device facts to JavaScript as module constants, and reads the clipboard on
 * request. The constants map is built once in the constructor and returned unchanged by
 * getConstants. Values such as isTablet therefore reflect the display metrics at the moment the
 * module was created.
 */
package com.rensara.device;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.UiThreadUtil;
import com.rensara.BuildConfig;

import java.util.HashMap;
import java.util.Map;

public class DeviceModule extends ReactContextBaseJavaModule {
    ReactApplicationContext reactContext;
    /**
     * Filled once during construction and never rebuilt, so later display or configuration changes
     * do not update it.
     */
    Map<String, Object> constants;

    public DeviceModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
        this.constants = generateConstants();
    }

    @Override
    public String getName() {
        return "Device";
    }

    /**
     * Counts the device as a tablet when the screen diagonal in inches is at least 7. Pixel sizes
     * are divided by densityDpi to get inches: for example, 1200x1920 px at 240 dpi gives 5 x 8
     * in, a diagonal of about 9.43, so the result is true.
     */
    private Boolean isTablet() {
        DisplayMetrics metrics = reactContext.getResources().getDisplayMetrics();
        // The cast to float makes this a floating-point division. Integer division would truncate
        // each side to whole inches, for example 5.5 to 5.
        float width = (float) metrics.widthPixels / metrics.densityDpi;
        float height = (float) metrics.heightPixels / metrics.densityDpi;
        return Math.sqrt((width * width) + (height * height)) >= 7;
    }

    private Map<String, Object> generateConstants() {
        Map<String, Object> constants = new HashMap<>();
        constants.put("appId", BuildConfig.APPLICATION_ID);
        constants.put("appVersionName", BuildConfig.VERSION_NAME);
        constants.put("appVersionCode", BuildConfig.VERSION_CODE);
        constants.put("deviceManufacturer", Build.MANUFACTURER);
        constants.put("deviceModel", Build.MODEL);
        constants.put("isTablet", isTablet());
        constants.put("systemName", "Android");
        constants.put("systemVersion", Build.VERSION.RELEASE);
        return constants;
    }

    @Override
    public Map<String, Object> getConstants() {
        return constants;
    }

    @ReactMethod
    public void getClipboardString(final Promise promise) {
        // The clipboard is read on the UI thread, and the promise is resolved from that thread
        // rather than from the bridge thread that invoked the method.
        UiThreadUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ClipboardManager clipboardManager = (ClipboardManager) reactContext.getSystemService(Context.CLIPBOARD_SERVICE);
                if (clipboardManager.hasPrimaryClip()) {
                    // Only the first item of the primary clip is read. Any further items are
                    // ignored.
                    ClipData.Item item = clipboardManager.getPrimaryClip().getItemAt(0);
                    // Concatenating with an empty string turns whatever getText returns into a
                    // String before it crosses the bridge.
                    promise.resolve("" + item.getText());
                } else {
                    // With no primary clip, the promise resolves to an empty string instead of
                    // being rejected.
                    promise.resolve("");
                }
            }
        });
    }
}
