/*
 * Holds named int identifiers as public static final fields of a final class, read as
 * LayoutResources.name without any instance. In declaration order the values rise strictly from
 * 2131492892 to 2131493143, so no two fields share a value. 61 of the 103 fields get a literal
 * inline and are compile-time constants, which the Java compiler copies into every class that
 * reads them. The other 42 are blank finals filled in by the static initializer at the end. Their
 * values are only read from this class at run time, after it has been initialized. No methods or
 * mutable state are declared.
 */
package app.drawable;

/**
 * Every member is static and the class cannot be subclassed, so fields are reached only through
 * the class name.
 */
public final class LayoutResources {
    /**
     * This is a constant variable, so a class compiled against it stores 2131492892 itself.
     * Changing the number here has no effect on such a class until it is recompiled too.
     */
    public static final  int about_activity = 2131492892;
    public static final  int breadcrumbs_in_fragment = 2131492893;
    public static final  int breadcrumbs_in_fragment_material = 2131492894;
    /**
     * The numbers ascend across the file but are not contiguous. The value jumps here from
     * 2131492894 on the line above, and later 2131493023, 2131493033, 2131493051 and 2131493052
     * are skipped.
     */
    public static final  int loading_view_oneplus = 2131492992;
    public static final  int oneplus_control_alert_dialog_with_edittext = 2131492999;
    public static final  int oneplus_preference_category_material_dark = 2131493000;
    public static final  int oneplus_preference_category_material_light = 2131493001;
    public static final  int oneplus_preference_material_dark = 2131493002;
    public static final  int oneplus_preference_material_light = 2131493003;
    public static final  int oneplus_preference_small_category_material = 2131493004;
    /**
     * This is the first blank final. Java requires the static block to assign it exactly once, and
     * a missing or second assignment fails to compile. Its value there, 2131493005, sits between
     * its neighbours 2131493004 and 2131493008.
     */
    public static final  int op_abc_action_bar_title_item;
    public static final  int op_abc_action_menu_item_layout;
    public static final  int op_abc_action_menu_layout;
    public static final  int op_abc_action_mode_bar = 2131493008;
    public static final  int op_abc_action_mode_close_item_material;
    public static final  int op_abc_dialog_title_material = 2131493010;
    public static final  int op_abc_expanded_menu_layout = 2131493011;
    /**
     * Not being a constant expression, this field cannot serve as a switch case label, unlike
     * op_abc_list_menu_item_layout two lines below.
     */
    public static final  int op_abc_list_menu_item_checkbox;
    public static final  int op_abc_list_menu_item_icon;
    public static final  int op_abc_list_menu_item_layout = 2131493014;
    public static final  int op_abc_list_menu_item_radio;
    public static final  int op_abc_popup_menu_header_item_layout;
    public static final  int op_abc_popup_menu_item_layout;
    public static final  int op_abc_screen_content_include = 2131493018;
    public static final  int op_abc_screen_simple = 2131493019;
    public static final  int op_abc_screen_simple_overlay_action_mode = 2131493020;
    public static final  int op_abc_screen_toolbar = 2131493021;
    public static final  int op_abc_tooltip;
    public static final  int op_alert_dialog_button_bar_material = 2131493024;
    public static final  int op_alert_dialog_material;
    public static final  int op_alert_dialog_title_material = 2131493026;
    public static final  int op_alert_progress_dialog_button_bar_material = 2131493027;
    public static final  int op_alert_progress_dialog_horizontal;
    public static final  int op_alert_progress_dialog_material;
    public static final  int op_alert_progress_dialog_spinner;
    public static final  int op_alert_progress_dialog_title_material = 2131493031;
    public static final  int op_animation_grid_list_item = 2131493032;
    public static final  int op_complete_layout = 2131493034;
    public static final  int op_control_empty_view;
    public static final  int op_control_tooltip_view = 2131493036;
    public static final  int op_ctrl_preference_blank;
    public static final  int op_ctrl_preference_divider;
    public static final  int op_date_picker_dialog = 2131493039;
    public static final  int op_date_picker_header_material = 2131493040;
    public static final  int op_date_picker_legacy;
    public static final  int op_date_picker_legacy_holo = 2131493042;
    public static final  int op_date_picker_material;
    public static final  int op_date_picker_month_item_material;
    public static final  int op_date_picker_view_animator_material = 2131493045;
    public static final  int op_day_picker_content_material;
    public static final  int op_design_bottom_navigation_item;
    public static final  int op_design_layout_snackbar = 2131493048;
    public static final  int op_design_layout_snackbar_include = 2131493049;
    public static final  int op_design_text_input_password_icon = 2131493050;
    /**
     * Reading this inline constant does not trigger initialization of LayoutResources. Reading a
     * blank-final neighbour such as op_layout_tab_icon does, if the class is not yet initialized.
     */
    public static final  int op_float_switch_button = 2131493053;
    public static final  int op_layout_tab_icon;
    public static final  int op_layout_tab_text;
    public static final  int op_number_picker;
    public static final  int op_number_picker_dialog = 2131493057;
    public static final  int op_number_picker_material = 2131493058;
    public static final  int op_persistent_search_view = 2131493059;
    public static final  int op_preference;
    public static final  int op_preference_category_material = 2131493061;
    public static final  int op_preference_dialog_edittext_material = 2131493062;
    public static final  int op_preference_dialog_seekbar_material = 2131493063;
    public static final  int op_preference_header_item;
    public static final  int op_preference_header_item_material = 2131493065;
    public static final  int op_preference_information_material = 2131493066;
    public static final  int op_preference_list_content;
    public static final  int op_preference_list_content_material = 2131493068;
    public static final  int op_preference_list_content_single;
    public static final  int op_preference_list_fragment;
    public static final  int op_preference_list_fragment_material = 2131493071;
    public static final  int op_preference_material = 2131493072;
    public static final  int op_preference_widget_checkbox = 2131493073;
    public static final  int op_preference_widget_divider_switch = 2131493074;
    public static final  int op_preference_widget_divider_switch_material = 2131493075;
    public static final  int op_preference_widget_radiobutton = 2131493076;
    public static final  int op_preference_widget_seekbar_material = 2131493077;
    public static final  int op_preference_widget_switch = 2131493078;
    /**
     * From here to op_select_dialog_singlechoice_material, inline literals and blank finals
     * interleave. Inline values 2131493084 and 2131493086 sit between the static-block values
     * 2131493083 and 2131493085.
     */
    public static final  int op_search_dropdown_item_icons_2line;
    public static final  int op_search_view;
    public static final  int op_select_dialog_item_material;
    public static final  int op_select_dialog_material;
    public static final  int op_select_dialog_multichoice_material;
    public static final  int op_select_dialog_multichoice_material_light = 2131493084;
    public static final  int op_select_dialog_singlechoice_material;
    public static final  int op_select_dialog_singlechoice_material_light = 2131493086;
    public static final  int op_simple_dropdown_hint = 2131493087;
    public static final  int op_time_header_label = 2131493088;
    public static final  int op_time_picker_dialog = 2131493089;
    public static final  int op_time_picker_header_material = 2131493090;
    public static final  int op_time_picker_holo = 2131493091;
    public static final  int op_time_picker_legacy_material;
    public static final  int op_time_picker_material;
    public static final  int op_transient_notification = 2131493094;
    public static final  int op_transient_notification_light;
    public static final  int op_year_label_text_view;
    public static final  int preference_widget_checkbox = 2131493097;
    public static final  int preference_widget_seekbar = 2131493098;
    public static final  int preference_widget_seekbar_material = 2131493099;
    /**
     * The last two values, 2131493142 and 2131493143, follow 2131493099 with a wide gap, and both
     * are set in the static block.
     */
    public static final  int time_picker_text_input_material;
    public static final  int web_browser_activity_layout;

    static {
        // Runs once, when the class is initialized. It only stores literals and never reads
        // another field, so the order of these assignments changes nothing.
        op_abc_action_bar_title_item = 2131493005;
        op_abc_action_menu_item_layout = 2131493006;
        op_abc_action_menu_layout = 2131493007;
        op_abc_action_mode_close_item_material = 2131493009;
        op_abc_list_menu_item_checkbox = 2131493012;
        op_abc_list_menu_item_icon = 2131493013;
        op_abc_list_menu_item_radio = 2131493015;
        op_abc_popup_menu_header_item_layout = 2131493016;
        op_abc_popup_menu_item_layout = 2131493017;
        op_abc_tooltip = 2131493022;
        op_alert_dialog_material = 2131493025;
        op_alert_progress_dialog_horizontal = 2131493028;
        op_alert_progress_dialog_material = 2131493029;
        op_alert_progress_dialog_spinner = 2131493030;
        op_control_empty_view = 2131493035;
        op_ctrl_preference_blank = 2131493037;
        op_ctrl_preference_divider = 2131493038;
        op_date_picker_legacy = 2131493041;
        op_date_picker_material = 2131493043;
        op_date_picker_month_item_material = 2131493044;
        op_day_picker_content_material = 2131493046;
        op_design_bottom_navigation_item = 2131493047;
        op_layout_tab_icon = 2131493054;
        op_layout_tab_text = 2131493055;
        op_number_picker = 2131493056;
        op_preference = 2131493060;
        op_preference_header_item = 2131493064;
        op_preference_list_content = 2131493067;
        op_preference_list_content_single = 2131493069;
        op_preference_list_fragment = 2131493070;
        op_search_dropdown_item_icons_2line = 2131493079;
        op_search_view = 2131493080;
        op_select_dialog_item_material = 2131493081;
        op_select_dialog_material = 2131493082;
        op_select_dialog_multichoice_material = 2131493083;
        op_select_dialog_singlechoice_material = 2131493085;
        op_time_picker_legacy_material = 2131493092;
        op_time_picker_material = 2131493093;
        op_transient_notification_light = 2131493095;
        op_year_label_text_view = 2131493096;
        time_picker_text_input_material = 2131493142;
        // Once this block completes, every blank final holds its value. Java finishes class
        // initialization before any outside read of these fields proceeds.
        web_browser_activity_layout = 2131493143;
    }
}
