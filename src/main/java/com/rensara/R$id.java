package com.rensara;

/**
 * View IDs referenced from the widget and configuration layouts. Each value must match the
 * compiled resource table, so hand-edited values point at the wrong view or at none.
 */
public abstract class R$id {
    public static int calendar_content_layout = 2131296368;
    public static int calendar_header = 2131296369;
    public static int calendar_item_amount = 2131296370;
    public static int calendar_item_date = 2131296371;
    public static int calendar_item_logo = 2131296372;
    public static int calendar_item_logo_placeholder = 2131296373;
    public static int calendar_item_name = 2131296374;
    public static int calendar_item_separator = 2131296375;
    public static int calendar_item_ticker = 2131296376;
    public static int calendar_items_container = 2131296377;
    public static int calendar_loading_spinner = 2131296378;
    public static int calendar_portfolio_name = 2131296380;
    public static int calendar_widget_layout = 2131296381;
    public static int calendar_widget_message = 2131296382;
    public static int config_error_message = 2131296402;
    public static int config_preloader = 2131296403;
    public static int content_layout = 2131296408;
    public static int currency_switch = 2131296414;
    public static int error_layout = 2131296456;
    public static int open_app_button = 2131296604;
    public static int portfolio_content = 2131296635;
    public static int portfolio_current_cost = 2131296636;
    public static int portfolio_input = 2131296637;
    public static int portfolio_input_layout = 2131296638;
    public static int portfolio_list = 2131296639;
    public static int portfolio_list_in_search_view = 2131296640;
    public static int portfolio_loading_spinner = 2131296641;
    public static int portfolio_name = 2131296642;
    public static int portfolio_name_container = 2131296643;
    public static int portfolio_today_gains_amount_negative = 2131296644;
    public static int portfolio_today_gains_amount_negative_small = 2131296645;
    public static int portfolio_today_gains_amount_positive = 2131296646;
    public static int portfolio_today_gains_amount_positive_small = 2131296647;
    public static int portfolio_today_gains_label = 2131296648;
    public static int portfolio_today_gains_label_small = 2131296649;
    public static int portfolio_today_gains_layout = 2131296650;
    public static int portfolio_today_gains_layout_small = 2131296651;
    public static int portfolio_today_gains_percent_negative = 2131296652;
    public static int portfolio_today_gains_percent_negative_small = 2131296653;
    public static int portfolio_today_gains_percent_positive = 2131296654;
    public static int portfolio_today_gains_percent_positive_small = 2131296655;
    public static int portfolio_widget_chart = 2131296656;
    public static int portfolio_widget_layout = 2131296657;
    public static int portfolio_widget_logo = 2131296658;
    public static int portfolio_widget_message = 2131296659;
    public static int radio_button = 2131296666;
    public static int save_button = 2131296689;
    public static int search_input = 2131296706;
    public static int search_view = 2131296710;
    public static int text_item = 2131296771;
    public static int toolbar = 2131296783;
    public static int total_gains_label = 2131296786;
    public static int total_gains_layout = 2131296787;
    public static int total_gains_percent_negative = 2131296788;
    public static int total_gains_percent_positive = 2131296789;
    public static int total_gains_value_negative = 2131296790;
    public static int total_gains_value_positive = 2131296791;
    public static int widget_config_title = 2131296823;
}
