package com.rensara;

/**
 * String resource IDs generated from the app's resources. The values must match the compiled
 * resource table.
 */
public abstract class R$string {
    public static int API_BASE_URL = 2131820544;
    public static int API_INSTANCE = 2131820545;
    public static int APP_ID = 2131820550;
    /**
     * MainApplication reads this key and AppsFlyerApiKey at startup. A blank value disables that
     * SDK.
     */
    public static int AppMetricaApiKey = 2131820552;
    public static int AppUrlScheme = 2131820553;
    public static int AppsFlyerApiKey = 2131820554;
    public static int DEFAULT_CURRENCY = 2131820555;
    public static int DEFAULT_LOCALE = 2131820556;
    public static int choose_portfolio = 2131820646;
    public static int choose_portfolio_toast = 2131820647;
    public static int config_calendar_title = 2131820668;
    public static int config_portfolio_title = 2131820669;
    public static int login_application = 2131820710;
    public static int network_error = 2131820814;
    public static int no_data = 2131820815;
    public static int open_app_button = 2131820816;
    public static int portfolio_hint = 2131820822;
    public static int portfolios_no_data = 2131820824;
    public static int restart_application = 2131820828;
    public static int save_button = 2131820830;
    public static int search_hint = 2131820833;
    public static int server_error = 2131820838;
    public static int show_portfolio_currency = 2131820839;
    public static int today_title = 2131820854;
    public static int total_title = 2131820856;
}
