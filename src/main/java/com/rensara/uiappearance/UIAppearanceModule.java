/*
 * Lets JavaScript change the app color scheme through UIAppearance. The choice is saved first on
 * the calling thread, then applied on the UI thread.
 */
package com.rensara.uiappearance;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.UiThreadUtil;

public class UIAppearanceModule extends ReactContextBaseJavaModule {
    ReactApplicationContext reactContext;

    public UIAppearanceModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
    }

    @Override
    public String getName() {
        return "UIAppearance";
    }

    @ReactMethod
    public void setColorScheme(final String colorScheme) {
        // Saving happens before the UI-thread hop, so below S the preference is stored even before
        // the mode change runs. A null colorScheme means follow the system.
        UIAppearance.saveColorSchemePref(reactContext, colorScheme);
        UiThreadUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                UIAppearance.setColorScheme(reactContext, colorScheme);
            }
        });
    }
}
