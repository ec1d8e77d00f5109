package com.rensara;

/**
 * Layout IDs for the widgets and their configuration screens. The values come from the compiled
 * resource table.
 */
public abstract class R$layout {
    public static int calendar_widget = 2131492895;
    public static int calendar_widget_item = 2131492896;
    public static int portfolio_widget = 2131492976;
    public static int widget_config = 2131492984;
    public static int widget_config_portfolio_item = 2131492985;
    public static int widget_config_portfolio_selection = 2131492986;
}
