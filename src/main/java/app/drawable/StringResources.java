/*
 * Maps names to int identifiers in the same shape as the layout table, through public static final
 * fields of a final class. In declaration order the values ascend strictly from 2131755047 to
 * 2131755545, so none repeats. 66 of the 74 fields carry inline literals and are compile-time
 * constants copied into their readers. The other 8 are blank finals assigned by the static
 * initializer when the class is first initialized.
 */
package app.drawable;

/**
 * Holds only static fields, so it is used through the class name alone.
 */
public final class StringResources {
    public static final  int about_action_bar_title = 2131755047;
    public static final  int about_app_right_reserved = 2131755048;
    public static final  int about_app_version_text = 2131755049;
    /**
     * This blank final gets 2131755050 in the static block, which fills the step from 2131755049
     * to 2131755051. Order by value and order by declaration therefore still agree.
     */
    public static final  int about_privacy_policy;
    public static final  int about_release_note_title = 2131755051;
    public static final  int about_terms_service = 2131755052;
    public static final  int appbar_scrolling_view_behavior = 2131755092;
    public static final  int back_button_label = 2131755097;
    public static final  int capital_off = 2131755101;
    public static final  int capital_on = 2131755102;
    /**
     * These three typeface fields are blank finals, so they cannot be switch case labels.
     * deleted_key, right after them, can be one because it is initialized inline.
     */
    public static final  int date_picker_day_of_week_typeface;
    public static final  int date_picker_day_typeface;
    public static final  int date_picker_month_typeface;
    public static final  int deleted_key = 2131755138;
    public static final  int font_family_body_1_material = 2131755183;
    public static final  int font_family_body_2_material = 2131755184;
    public static final  int font_family_button_material = 2131755185;
    public static final  int font_family_caption_material = 2131755186;
    public static final  int font_family_title_material = 2131755187;
    public static final  int hide_bottom_view_on_scroll_behavior = 2131755189;
    public static final  int loading_text = 2131755205;
    public static final  int next_button_label = 2131755248;
    /**
     * The oneplus_contorl run takes the consecutive values 2131755249 through 2131755262 with no
     * gap.
     */
    public static final  int oneplus_contorl_font_family_body1 = 2131755249;
    public static final  int oneplus_contorl_font_family_body2 = 2131755250;
    public static final  int oneplus_contorl_font_family_button = 2131755251;
    public static final  int oneplus_contorl_font_family_descriptions = 2131755252;
    public static final  int oneplus_contorl_font_family_display1 = 2131755253;
    public static final  int oneplus_contorl_font_family_display2 = 2131755254;
    public static final  int oneplus_contorl_font_family_display3 = 2131755255;
    public static final  int oneplus_contorl_font_family_display4 = 2131755256;
    public static final  int oneplus_contorl_font_family_headline = 2131755257;
    public static final  int oneplus_contorl_font_family_highlight = 2131755258;
    public static final  int oneplus_contorl_font_family_subheading = 2131755259;
    public static final  int oneplus_contorl_font_family_subtitle = 2131755260;
    public static final  int oneplus_contorl_font_family_title = 2131755261;
    public static final  int oneplus_contorl_font_family_title_extended = 2131755262;
    public static final  int op_accessibility_quick_settings_page = 2131755265;
    public static final  int op_appbar_scrolling_view_behavior = 2131755266;
    public static final  int op_character_counter_pattern = 2131755267;
    public static final  int op_password_toggle_content_description = 2131755288;
    public static final  int op_path_password_eye = 2131755289;
    public static final  int op_path_password_eye_mask_strike_through = 2131755290;
    public static final  int op_path_password_eye_mask_visible = 2131755291;
    public static final  int op_path_password_strike_through = 2131755292;
    public static final  int permission_btn_text_denied = 2131755313;
    public static final  int permission_btn_text_grant = 2131755314;
    public static final  int permission_dialog_title = 2131755315;
    public static final  int searchview_description_clear = 2131755355;
    public static final  int searchview_description_search = 2131755356;
    public static final  int searchview_description_submit = 2131755357;
    public static final  int searchview_description_voice = 2131755358;
    /**
     * The four select_ fields get 2131755360, 2131755361, 2131755362 and 2131755364 in the static
     * block. No field here holds 2131755363.
     */
    public static final  int select_day;
    public static final  int select_hours;
    public static final  int select_minutes;
    public static final  int select_year;
    public static final  int skip_button_label = 2131755398;
    public static final  int time_picker_header_text = 2131755528;
    public static final  int time_picker_hour_label = 2131755529;
    public static final  int time_picker_input_error = 2131755530;
    public static final  int time_picker_minute_label = 2131755531;
    public static final  int time_picker_prompt_label = 2131755532;
    public static final  int time_placeholder = 2131755533;
    /**
     * From this line to the end of the list the values run consecutively, 2131755534 to
     * 2131755545, all inline.
     */
    public static final  int timepicker_ampm_circle_radius_multiplier = 2131755534;
    public static final  int timepicker_circle_radius_multiplier = 2131755535;
    public static final  int timepicker_circle_radius_multiplier_24HourMode = 2131755536;
    public static final  int timepicker_numbers_radius_multiplier_inner = 2131755537;
    public static final  int timepicker_numbers_radius_multiplier_normal = 2131755538;
    public static final  int timepicker_numbers_radius_multiplier_outer = 2131755539;
    public static final  int timepicker_selection_radius_multiplier = 2131755540;
    public static final  int timepicker_text_size_multiplier_inner = 2131755541;
    public static final  int timepicker_text_size_multiplier_normal = 2131755542;
    public static final  int timepicker_text_size_multiplier_outer = 2131755543;
    public static final  int timepicker_transition_end_radius_multiplier = 2131755544;
    public static final  int timepicker_transition_mid_radius_multiplier = 2131755545;

    static {
        // Assigns the 8 blank finals once during class initialization. A field declared without an
        // initializer must get exactly one line here, or the class does not compile.
        about_privacy_policy = 2131755050;
        date_picker_day_of_week_typeface = 2131755135;
        date_picker_day_typeface = 2131755136;
        date_picker_month_typeface = 2131755137;
        select_day = 2131755360;
        select_hours = 2131755361;
        select_minutes = 2131755362;
        // Until this block has run, code outside the class cannot read these eight values.
        select_year = 2131755364;
    }
}
