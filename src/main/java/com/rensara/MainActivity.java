package com.rensara;

import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.webkit.WebView;

import androidx.annotation.NonNull;

import com.facebook.react.ReactActivity;
import com.facebook.react.ReactActivityDelegate;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint;
import com.facebook.react.defaults.DefaultReactActivityDelegate;
import com.facebook.react.modules.appearance.AppearanceModule;
import com.rensara.uiappearance.UIAppearance;

public class MainActivity extends ReactActivity {
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // Create a WebView up front so the WebView engine is initialized early
    new WebView(this);

    // The navigation bar is styled here only on API level 26 exactly, because the check is ==, not
    // >=.
    if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O) {
      // UI_MODE_NIGHT_YES is 0x20, so the masked value is 0x20 in dark mode and 0 otherwise.
      int currentNightMode = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_YES;
      Boolean is_dark = (currentNightMode > 0);

      UIAppearance.setNavigationBarStyle(this.getWindow(), is_dark);
    }

    // This runs before super.onCreate, so the window is set up before the React root view is
    // attached.
    UIAppearance.resetWindowInsets(this.getWindow(), false, true, false, false);

    // Passing null discards any saved instance state, so a recreated activity always starts fresh.
    super.onCreate(null);
  }

  @Override
  public void onConfigurationChanged(@NonNull Configuration newConfig) {
    super.onConfigurationChanged(newConfig);

    // Both bars are restyled on every configuration change, not only when dark mode is toggled.
    boolean is_dark = (newConfig.uiMode & Configuration.UI_MODE_NIGHT_YES) > 0;

    UIAppearance.setNavigationBarStyle(this.getWindow(), is_dark);
    UIAppearance.setStatusBarStyle(this.getWindow(), is_dark);

    ReactContext context = this.getReactInstanceManager().getCurrentReactContext();

    // The React context may not exist yet while the instance is still loading. In that case
    // JavaScript is not told about the change.
    if (context == null) {
      return;
    }

    AppearanceModule appearanceModule = context.getNativeModule(AppearanceModule.class);

    if (appearanceModule != null) {
      // Notifies JS Appearance listeners with either "dark" or "light".
      appearanceModule.emitAppearanceChanged(is_dark ? "dark" : "light");
    }
  }

  /**
   * Returns the name of the main component registered from JavaScript. This is used to schedule
   * rendering of the component.
   */
  @Override
  protected String getMainComponentName() {
    // This must match the component name registered from JavaScript, or nothing renders.
    return "snowball";
  }

  /**
   * Returns the instance of the {@link ReactActivityDelegate}. There the RootView is created and
   * you can specify the renderer you wish to use - the new renderer (Fabric) or the old renderer
   * (Paper).
   */
  @Override
  protected ReactActivityDelegate createReactActivityDelegate() {
    return new DefaultReactActivityDelegate(
        this,
        getMainComponentName(),
        // If you opted-in for the New Architecture, we enable the Fabric Renderer.
        DefaultNewArchitectureEntryPoint.getFabricEnabled());
  }
}
