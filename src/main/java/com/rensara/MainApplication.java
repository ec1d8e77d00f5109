/*
 * Sets up the React Native host and starts app-wide services when the process starts. The host
 * serves the autolinked packages plus a fixed set of local ones, and reads developer support, the
 * new architecture and Hermes from BuildConfig. onCreate initializes native library loading,
 * applies a stored color scheme and starts Bugsnag. It then activates AppMetrica and AppsFlyer
 * only when their API key string resources are not blank.
 */
package com.rensara;

import android.app.Application;

import com.appsflyer.AppsFlyerLib;
import com.bugsnag.android.Bugsnag;
import com.bugsnag.android.Configuration;
import com.facebook.react.PackageList;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.defaults.DefaultReactNativeHost;
import com.facebook.react.soloader.OpenSourceMergedSoMapping;
import com.facebook.soloader.SoLoader;
import com.rensara.appmetrica.AppMetricaPackage;
import com.rensara.appsflyer.AppsFlyerPackage;
import com.rensara.device.DevicePackage;
import com.rensara.preferences.PreferencesPackage;
import com.rensara.uiappearance.UIAppearance;
import com.rensara.uiappearance.UIAppearancePackage;
import com.rensara.widgets.WidgetsPackage;
import com.rensara.yandexauth.YandexAuthPackage;

import io.appmetrica.analytics.AppMetrica;
import io.appmetrica.analytics.AppMetricaConfig;

import java.io.IOException;
import java.util.HashSet;
import java.util.List;

public class MainApplication extends Application implements ReactApplication {

  /**
   * Built once per application instance and returned by getReactNativeHost, so every caller shares
   * this one host.
   */
  private final ReactNativeHost mReactNativeHost =
      new DefaultReactNativeHost(this) {
        @Override
        public boolean getUseDeveloperSupport() {
          return BuildConfig.DEBUG;
        }

        @Override
        protected List<ReactPackage> getPackages() {
          @SuppressWarnings("UnnecessaryLocalVariable")
          List<ReactPackage> packages = new PackageList(this).getPackages();
          packages.add(new AppMetricaPackage());
          packages.add(new AppsFlyerPackage());
          packages.add(new DevicePackage());
          packages.add(new PreferencesPackage());
          packages.add(new UIAppearancePackage());
          packages.add(new YandexAuthPackage());
          packages.add(new WidgetsPackage());

          return packages;
        }

        @Override
        protected String getJSMainModuleName() {
          return "index";
        }

        @Override
        protected boolean isNewArchEnabled() {
          return BuildConfig.IS_NEW_ARCHITECTURE_ENABLED;
        }

        @Override
        protected Boolean isHermesEnabled() {
          return BuildConfig.IS_HERMES_ENABLED;
        }
      };

  @Override
  public ReactNativeHost getReactNativeHost() {
    return mReactNativeHost;
  }

  @Override
  public void onCreate() {
    super.onCreate();

    try {
      // Native libraries must be loadable before React Native uses them. An IOException here is
      // caught and startup continues.
      SoLoader.init(this, OpenSourceMergedSoMapping.INSTANCE);
    } catch (IOException ignored) { }

    UIAppearance.applyColorSchemePref(this);

    Configuration bugsnagConfiguration = Configuration.load(this);  // loads an API key from your AndroidManifest.xml

    // The only enabled release stage is the build type, "release" in this build, so Bugsnag sends
    // events only when its release stage matches it.
    bugsnagConfiguration.setEnabledReleaseStages(new HashSet<String>() {{
      add(BuildConfig.BUILD_TYPE);
    }});

    Bugsnag.start(this, bugsnagConfiguration);

    String appmetricaApiKey = getString(R.string.AppMetricaApiKey);

    // A blank key such as "  " skips AppMetrica setup entirely, including activity auto-tracking.
    if (appmetricaApiKey != null && !appmetricaApiKey.trim().isEmpty()) {
      AppMetricaConfig config = AppMetricaConfig.newConfigBuilder(appmetricaApiKey).withCrashReporting(false).withNativeCrashReporting(false).build();

      // Initializing AppMetrica SDK.
      AppMetrica.activate(getApplicationContext(), config);
      AppMetrica.enableActivityAutoTracking(this);
    }

    String appsFlyerApiKey = getString(R.string.AppsFlyerApiKey);

    if (appsFlyerApiKey != null && !appsFlyerApiKey.trim().isEmpty()) {
      // init registers the key with no conversion listener, and start then begins tracking for
      // this application.
      AppsFlyerLib.getInstance().init(appsFlyerApiKey, null, this);
      AppsFlyerLib.getInstance().start(this);
    }
  }
}
