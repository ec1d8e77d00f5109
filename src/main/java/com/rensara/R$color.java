package com.rensara;

/**
 * Resource IDs assigned by the Android resource compiler. Each value must match the compiled
 * resource table, so do not edit these by hand.
 */
public abstract class R$color {
    public static int chart_color_bg = 2131099718;
    public static int chart_color_line_1 = 2131099719;
    public static int chart_color_line_2 = 2131099720;
    public static int chart_color_line_3 = 2131099721;
    public static int chart_color_line_4 = 2131099722;
    public static int navigationBar = 2131100521;
}
