/*
 * Holds int constants named for animations, one per field, with no behaviour. The values have no
 * gaps: they run from 2130771980 to 2130772026 and rise by one per line, in the same order as the
 * names sort by character code.
 */
package app.drawable;

/**
 * Each field is a constant variable, so classes that read it embed its number when they are
 * compiled, and a changed value reaches them only after they are recompiled. Because the fields
 * are constants with distinct values, they can also serve as case labels in one switch.
 */
public final class AnimRes {
    public static final int button_state_list_anim_material = 2130771980;
    public static final int grow_fade_in_from_bottom = 2130771981;
    /**
     * The six ic_checkbox_* fields take the consecutive values 2130771982 to 2130771987, so none
     * of them equals another.
     */
    public static final int ic_checkbox_to_checked_box_inner_merged_animation = 2130771982;
    public static final int ic_checkbox_to_checked_box_outer_merged_animation = 2130771983;
    public static final int ic_checkbox_to_checked_icon_null_animation = 2130771984;
    public static final int ic_checkbox_to_unchecked_box_inner_merged_animation = 2130771985;
    public static final int ic_checkbox_to_unchecked_check_path_merged_animation = 2130771986;
    public static final int ic_checkbox_to_unchecked_icon_null_animation = 2130771987;
    /**
     * The enter and exit fields are adjacent here, 2130771988 and 2130771989, just as the popup
     * pairs are further down.
     */
    public static final int input_method_extract_enter = 2130771988;
    public static final int input_method_extract_exit = 2130771989;
    public static final int oneplus_control_bottom_navigation_anim_in = 2130771990;
    public static final int oneplus_control_bottom_navigation_anim_out = 2130771991;
    public static final int oneplus_control_text_error_message_anim = 2130771992;
    public static final int op_abc_grow_fade_in_from_bottom = 2130771993;
    public static final int op_abc_shrink_fade_out_from_bottom = 2130771994;
    public static final int op_abc_tooltip_enter = 2130771995;
    public static final int op_abc_tooltip_exit = 2130771996;
    public static final int op_date_picker_fade_in_material = 2130771997;
    public static final int op_date_picker_fade_out_material = 2130771998;
    public static final int op_design_appbar_state_list_animator = 2130771999;
    public static final int op_design_snackbar_in = 2130772000;
    public static final int op_design_snackbar_out = 2130772001;
    /**
     * The eight op_major_* values run from 2130772002 to 2130772009, and the four op_minor_*
     * values follow at 2130772010 to 2130772013. Within each op_major_* pair the _01 field is one
     * below its plain twin, for example 2130772002 against 2130772003.
     */
    public static final int op_major_a_b_dot_01_animation = 2130772002;
    public static final int op_major_a_b_dot_animation = 2130772003;
    public static final int op_major_b_a_dot_01_animation = 2130772004;
    public static final int op_major_b_a_dot_animation = 2130772005;
    public static final int op_major_b_c_dot_01_animation = 2130772006;
    public static final int op_major_b_c_dot_animation = 2130772007;
    public static final int op_major_c_b_dot_01_animation = 2130772008;
    public static final int op_major_c_b_dot_animation = 2130772009;
    public static final int op_minor_a_b_dot_02_animation = 2130772010;
    public static final int op_minor_b_a_dot_02_animation = 2130772011;
    public static final int op_minor_b_c_dot_02_animation = 2130772012;
    public static final int op_minor_c_b_dot_02_animation = 2130772013;
    public static final int popup_bottom_enter = 2130772014;
    public static final int popup_bottom_exit = 2130772015;
    public static final int popup_enter_material = 2130772016;
    public static final int popup_exit_material = 2130772017;
    public static final int progress_indeterminate_horizontal_rect1 = 2130772018;
    public static final int progress_indeterminate_horizontal_rect2 = 2130772019;
    public static final int progress_indeterminate_material = 2130772020;
    public static final int progress_indeterminate_rotation_material = 2130772021;
    /**
     * The two seekbar_thumb_* fields are adjacent at 2130772022 and 2130772023, and the
     * pressed_to_unpressed field comes first.
     */
    public static final int seekbar_thumb_pressed_to_unpressed_thumb_animation = 2130772022;
    public static final int seekbar_thumb_unpressed_to_pressed_thumb_0_animation = 2130772023;
    public static final int shrink_fade_out_from_bottom = 2130772024;
    public static final int voice_activity_close_exit = 2130772025;
    public static final int voice_activity_open_enter = 2130772026;
}
