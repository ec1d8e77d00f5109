package com.rensara;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.snowballanalytics";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "analytics";
  public static final int VERSION_CODE = 251;
  public static final String VERSION_NAME = "27.0";
  public static final String API_BASE_URL = "https://portfolio-app.example";
  public static final String API_INSTANCE = "en";
  public static final String APP_ID = "analytics";
  public static final String APP_NAME = "Portfolio App";
  public static final String APPLE_SIGN_IN_CLIENT_ID = "YOUR_APPLE_SIGN_IN_CLIENT_ID";
  public static final String APPLE_SIGN_IN_REDIRECT_URL = "https://portfolio-app.example";
  public static final String APPLE_STORE_APP_ID = "YOUR_APPLE_STORE_APP_ID";
  public static final String APPLE_STORE_APP_URL = "https://apps.apple.com/app/portfolio-app/idYOUR_APPLE_STORE_APP_ID";
  public static final String DEFAULT_CURRENCY = "USD";
  public static final String DEFAULT_LOCALE = "en";
  public static final String DEMO_PORTFOLIO_KEY = "YOUR_DEMO_PORTFOLIO_KEY";
  public static final String GOOGLE_STORE_APP_ID = "YOUR_GOOGLE_STORE_APP_ID";
  public static final String GOOGLE_STORE_APP_URL = "https://play.google.com/store/apps/details?id=YOUR_GOOGLE_STORE_APP_ID";
  public static final String HELP_BASE_URL = "https://help.portfolio-app.example";
  public static final boolean IS_HERMES_ENABLED = true;
  public static final boolean IS_NEW_ARCHITECTURE_ENABLED = false;
  public static final String PRIVACY_URL = "https://help.portfolio-app.example/privacy-policy/";
  public static final String SUPPORT_EMAIL = "help@portfolio-app.example";
  public static final String TERMS_URL = "https://help.portfolio-app.example/terms-of-service/";
  public static final String WEBVIEW_ADD_CORP_ACTION_URL = "https://portfolio-app.example/widgets/add-corporate-action";
  public static final String WEBVIEW_EDIT_TRANSACTION_URL = "https://portfolio-app.example/widgets/edit-transaction";
  public static final String WEBVIEW_SUBSCRIPTION_URL = "https://portfolio-app.example/widgets/user-manage-subscription";
  public static final String WEBVIEW_SYNC_SETTINGS_URL = "https://portfolio-app.example/widgets/portfolio-sync-settings";
  public static final String WEBVIEW_SYNC_UPDATE_URL = "https://portfolio-app.example/widgets/portfolio-autosync";
}
