/*
 * Holds int constants named for integer settings such as durations, modes and weights, with no
 * behaviour. The values rise from 2131361792 to 2131361829 in the same order as the names sort, so
 * no two fields share a value.
 */
package app.drawable;

public final class IntegerRes {
    /**
     * abc_config_activityDefaultDur (2131361792) and config_activityDefaultDur (2131361799) are
     * different values, as are the two ShortDur fields, so a comparison between them never
     * matches.
     */
    public static final int abc_config_activityDefaultDur = 2131361792;
    public static final int abc_config_activityShortDur = 2131361793;
    public static final int app_bar_elevation_anim_duration = 2131361794;
    public static final int bottom_sheet_slide_duration = 2131361795;
    public static final int button_pressed_animation_delay = 2131361796;
    public static final int button_pressed_animation_duration = 2131361797;
    public static final int config_activityDefaultDur = 2131361799;
    public static final int config_activityShortDur = 2131361800;
    public static final int config_toastDefaultGravity = 2131361801;
    public static final int date_picker_header_max_lines_material = 2131361803;
    public static final int date_picker_mode = 2131361804;
    public static final int date_picker_mode_material = 2131361805;
    /**
     * The seven *_time_partN fields take consecutive values, so partN equals part1 + (N - 1) for N
     * from 1 to 7. For example, part5 is 2131361806 + 4 = 2131361810.
     */
    public static final int oneplus_contorl_time_part1 = 2131361806;
    public static final int oneplus_contorl_time_part2 = 2131361807;
    public static final int oneplus_contorl_time_part3 = 2131361808;
    public static final int oneplus_contorl_time_part4 = 2131361809;
    public static final int oneplus_contorl_time_part5 = 2131361810;
    public static final int oneplus_contorl_time_part6 = 2131361811;
    public static final int oneplus_contorl_time_part7 = 2131361812;
    public static final int oneplus_selector_button_frame_druation = 2131361813;
    public static final int op_config_tooltipAnimTime = 2131361814;
    public static final int op_date_picker_mode = 2131361815;
    public static final int op_design_snackbar_text_max_lines = 2131361816;
    public static final int op_hide_password_duration = 2131361817;
    /**
     * The plain, _dark and _light op_pageIndicator_alpha_material fields are adjacent, from
     * 2131361818 to 2131361820.
     */
    public static final int op_pageIndicator_alpha_material = 2131361818;
    public static final int op_pageIndicator_alpha_material_dark = 2131361819;
    public static final int op_pageIndicator_alpha_material_light = 2131361820;
    public static final int op_show_password_duration = 2131361821;
    public static final int preference_fragment_scrollbarStyle = 2131361822;
    public static final int preference_screen_header_scrollbarStyle = 2131361823;
    /**
     * The left and right pane weights are adjacent at 2131361824 and 2131361825.
     */
    public static final int preferences_left_pane_weight = 2131361824;
    public static final int preferences_right_pane_weight = 2131361825;
    public static final int time_picker_mode = 2131361828;
    public static final int time_picker_mode_material = 2131361829;
}
