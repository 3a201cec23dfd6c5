/*
 * Holds int constants named for view and layout items, with no behaviour. The values rise strictly
 * from 2131296260 to 2131296943 in the order the names sort by character code, so each value is
 * distinct. The numbers are not contiguous, though, so one field can be computed from another only
 * inside a run that is consecutive.
 */
package app.drawable;

/**
 * Each field is a constant variable, so reading classes embed its number when they are compiled
 * and keep the old number until they are recompiled. Because the fields are constants with
 * distinct values, any of them can appear together as case labels in a switch.
 */
public final class IdRes {
    /**
     * None and Radius sort ahead of every lower-case name because 'N' and 'R' have smaller
     * character codes than 'a'. opNone, further down, is a separate value (2131296659), so
     * comparing against None never matches opNone.
     */
    public static final int None = 2131296260;
    public static final int Radius = 2131296261;
    public static final int about_button_panel = 2131296264;
    public static final int action_bar = 2131296265;
    public static final int action_bar_activity_content = 2131296266;
    public static final int action_bar_container = 2131296267;
    public static final int action_bar_root = 2131296268;
    public static final int action_bar_subtitle = 2131296270;
    public static final int action_bar_title = 2131296271;
    public static final int action_button = 2131296272;
    public static final int action_context_bar = 2131296274;
    public static final int action_menu_presenter = 2131296278;
    public static final int action_mode_bar = 2131296279;
    public static final int action_mode_bar_stub = 2131296280;
    public static final int action_mode_close_button = 2131296281;
    public static final int actionbar_background = 2131296284;
    public static final int actionbar_divider = 2131296292;
    public static final int add = 2131296320;
    public static final int alertTitle = 2131296321;
    /**
     * amPm (2131296324) comes before am_label (2131296325) because 'P' sorts below '_'. amPm,
     * am_pm_group and ampm_layout are three distinct values, not aliases of one another.
     */
    public static final int amPm = 2131296324;
    public static final int am_label = 2131296325;
    public static final int am_label2 = 2131296326;
    public static final int am_pm_group = 2131296327;
    public static final int ampm_layout = 2131296328;
    public static final int animator = 2131296329;
    public static final int app_icon = 2131296331;
    public static final int app_name = 2131296332;
    public static final int app_right_reserved = 2131296333;
    public static final int app_version = 2131296335;
    public static final int async = 2131296336;
    public static final int auto = 2131296338;
    public static final int back_button = 2131296343;
    public static final int badge = 2131296344;
    public static final int blocking = 2131296348;
    public static final int body = 2131296349;
    public static final int breadcrumb_section = 2131296353;
    /**
     * button1 and button2 are adjacent (2131296355 and 2131296356), followed by buttonPanel and
     * button_bar. Digits sort before upper case, and upper case sorts before '_'.
     */
    public static final int button1 = 2131296355;
    public static final int button2 = 2131296356;
    public static final int buttonPanel = 2131296357;
    public static final int button_bar = 2131296358;
    public static final int button_space = 2131296359;
    public static final int calendar_view = 2131296360;
    public static final int center = 2131296362;
    public static final int checkbox = 2131296367;
    public static final int checked = 2131296368;
    /**
     * The eleven complete* fields take 2131296386 through 2131296396 without a break, so
     * complete_title equals complete + 10.
     */
    public static final int complete = 2131296386;
    public static final int complete_bottom_left_action = 2131296387;
    public static final int complete_bottom_right_action = 2131296388;
    public static final int complete_bottom_single_fix_action = 2131296389;
    public static final int complete_bottom_single_medium_action = 2131296390;
    public static final int complete_button_layout = 2131296391;
    public static final int complete_icon = 2131296392;
    public static final int complete_middle_bottom_action = 2131296393;
    public static final int complete_middle_top_action = 2131296394;
    public static final int complete_subheading_title = 2131296395;
    public static final int complete_title = 2131296396;
    public static final int content = 2131296401;
    public static final int contentPanel = 2131296402;
    public static final int content_view = 2131296405;
    public static final int customPanel = 2131296411;
    public static final int datePicker = 2131296414;
    /**
     * The six date_picker_* fields run in a row from 2131296416 to 2131296421.
     * date_picker_year_picker (2131296421) and year_picker (2131296943) are unrelated values.
     */
    public static final int date_picker_day_picker = 2131296416;
    public static final int date_picker_header = 2131296417;
    public static final int date_picker_header_date = 2131296418;
    public static final int date_picker_header_lunar = 2131296419;
    public static final int date_picker_header_year = 2131296420;
    public static final int date_picker_year_picker = 2131296421;
    public static final int day = 2131296422;
    public static final int day_picker_view_pager = 2131296423;
    public static final int decor_content_parent = 2131296424;
    public static final int decrement = 2131296425;
    public static final int divider = 2131296445;
    public static final int edit_query = 2131296459;
    public static final int edit_text = 2131296460;
    public static final int edittext_container = 2131296464;
    /**
     * The empty_* fields are not consecutive. empty_base is 2131296465 but empty_content is
     * 2131296468, so no fixed offset leads from one to the next.
     */
    public static final int empty_base = 2131296465;
    public static final int empty_bottom_text = 2131296467;
    public static final int empty_content = 2131296468;
    public static final int empty_image = 2131296470;
    public static final int empty_middle_text = 2131296472;
    public static final int empty_temp = 2131296473;
    public static final int empty_top_text = 2131296474;
    public static final int error = 2131296477;
    public static final int expanded_menu = 2131296481;
    public static final int fill = 2131296510;
    public static final int fixed = 2131296514;
    public static final int forever = 2131296516;
    public static final int grid_item_checkbox = 2131296522;
    public static final int grid_item_img = 2131296523;
    public static final int headers = 2131296536;
    /**
     * hour and hours differ by one (2131296540 and 2131296541), and so do minute and minutes
     * (2131296615 and 2131296616). Each pair holds two separate values, so using one in place of
     * the other matches a different field.
     */
    public static final int hour = 2131296540;
    public static final int hours = 2131296541;
    public static final int icon = 2131296542;
    public static final int icon_frame = 2131296543;
    public static final int increment = 2131296553;
    public static final int indeterminate = 2131296554;
    /**
     * The seven input_* fields from input_am_pm_parent to input_separator take the consecutive
     * values 2131296558 to 2131296564.
     */
    public static final int input_am_pm_parent = 2131296558;
    public static final int input_block = 2131296559;
    public static final int input_header = 2131296560;
    public static final int input_hour = 2131296561;
    public static final int input_minute = 2131296562;
    public static final int input_mode = 2131296563;
    public static final int input_separator = 2131296564;
    public static final int italic = 2131296567;
    public static final int item_touch_helper_previous_elevation = 2131296569;
    /**
     * label_error through largeLabel run from 2131296583 to 2131296587. largeLabel is far from
     * smallLabel, which sits at 2131296808.
     */
    public static final int label_error = 2131296583;
    public static final int label_hour = 2131296584;
    public static final int label_minute = 2131296585;
    public static final int labeled = 2131296586;
    public static final int largeLabel = 2131296587;
    public static final int left_layout = 2131296590;
    public static final int listMode = 2131296594;
    public static final int list_footer = 2131296595;
    public static final int list_primary_text = 2131296600;
    public static final int list_secondary_text = 2131296601;
    public static final int loading_layout = 2131296603;
    public static final int loading_view = 2131296604;
    public static final int lottie_panel = 2131296606;
    public static final int masked = 2131296608;
    public static final int message = 2131296610;
    public static final int min = 2131296613;
    public static final int mini = 2131296614;
    public static final int minute = 2131296615;
    public static final int minutes = 2131296616;
    public static final int month = 2131296618;
    public static final int month_view = 2131296619;
    /**
     * multiply (2131296621) and op_multiply (2131296678) are distinct values, as are screen and
     * op_screen and each src_* field and its op_src_* twin. An equality test against one never
     * matches the other.
     */
    public static final int multiply = 2131296621;
    public static final int navigation_background = 2131296624;
    public static final int navigation_divider = 2131296625;
    public static final int next = 2131296633;
    public static final int next_button = 2131296634;
    public static final int normal = 2131296637;
    public static final int normal_imageview = 2131296640;
    public static final int numberPicker = 2131296646;
    public static final int numberpicker_input = 2131296647;
    public static final int off = 2131296649;
    public static final int on = 2131296650;
    /**
     * The op* fields from opBottom to opTop lie between 2131296653 and 2131296666 but with holes;
     * for example, opEnd is 2131296654 and opLeft is 2131296658.
     */
    public static final int opBottom = 2131296653;
    public static final int opEnd = 2131296654;
    public static final int opLeft = 2131296658;
    public static final int opNone = 2131296659;
    public static final int opParallax = 2131296660;
    public static final int opPin = 2131296661;
    public static final int opRight = 2131296662;
    public static final int opStart = 2131296665;
    public static final int opTop = 2131296666;
    public static final int op_multiply = 2131296678;
    public static final int op_screen = 2131296680;
    public static final int op_snackbar_action = 2131296681;
    public static final int op_snackbar_text = 2131296682;
    public static final int op_src_atop = 2131296683;
    public static final int op_src_in = 2131296684;
    public static final int op_src_over = 2131296685;
    public static final int op_tag_transition_group = 2131296687;
    public static final int op_textinput_counter = 2131296688;
    public static final int op_textinput_error = 2131296689;
    public static final int opseekbar = 2131296692;
    public static final int parentPanel = 2131296698;
    /**
     * The three persistent_search_* fields are consecutive, 2131296705 to 2131296707.
     */
    public static final int persistent_search_hint = 2131296705;
    public static final int persistent_search_icon1 = 2131296706;
    public static final int persistent_search_icon2 = 2131296707;
    public static final int pickers = 2131296711;
    public static final int pm_label = 2131296713;
    public static final int pm_label2 = 2131296714;
    public static final int prefs = 2131296715;
    public static final int prefs_frame = 2131296716;
    /**
     * pressed (2131296717) and unpressed (2131296915) are independent values, as are checked
     * (2131296368) and unchecked (2131296912). Neither value in a pair can be derived from the
     * other.
     */
    public static final int pressed = 2131296717;
    public static final int prev = 2131296718;
    public static final int progress_number = 2131296724;
    public static final int progress_percent = 2131296725;
    public static final int radial_picker = 2131296727;
    public static final int radio = 2131296728;
    /**
     * The three release_note_* fields are consecutive, 2131296733 to 2131296735.
     */
    public static final int release_note_detail = 2131296733;
    public static final int release_note_panel = 2131296734;
    public static final int release_note_title = 2131296735;
    public static final int right_layout = 2131296740;
    public static final int screen = 2131296751;
    public static final int scrollView = 2131296755;
    public static final int scrollable = 2131296756;
    /**
     * The search_* fields span 2131296759 to 2131296777 with gaps; for instance, search_edit_frame
     * is 2131296764 and search_go_btn is 2131296769.
     */
    public static final int search_badge = 2131296759;
    public static final int search_bar = 2131296760;
    public static final int search_button = 2131296761;
    public static final int search_close_btn = 2131296762;
    public static final int search_edit_frame = 2131296764;
    public static final int search_go_btn = 2131296769;
    public static final int search_mag_icon = 2131296773;
    public static final int search_plate = 2131296774;
    public static final int search_src_text = 2131296776;
    public static final int search_voice_btn = 2131296777;
    public static final int secondary_icon = 2131296778;
    /**
     * seekbar (2131296781) and opseekbar (2131296692) are different values despite their shared
     * stem.
     */
    public static final int seekbar = 2131296781;
    public static final int select_dialog_listview = 2131296783;
    public static final int selected = 2131296784;
    public static final int separator = 2131296787;
    public static final int separator_shape = 2131296788;
    public static final int shortcut = 2131296798;
    public static final int skip_button = 2131296807;
    public static final int smallLabel = 2131296808;
    public static final int space = 2131296809;
    public static final int spacer = 2131296810;
    public static final int spacer2 = 2131296811;
    public static final int split_action_bar = 2131296812;
    /**
     * src_atop, src_in and src_over are consecutive at 2131296817 to 2131296819. They mirror
     * op_src_atop to op_src_over at 2131296683 to 2131296685, exactly 134 lower.
     */
    public static final int src_atop = 2131296817;
    public static final int src_in = 2131296818;
    public static final int src_over = 2131296819;
    public static final int stamp = 2131296821;
    public static final int submenuarrow = 2131296848;
    public static final int submit_area = 2131296849;
    public static final int summary = 2131296850;
    public static final int switchWidget = 2131296852;
    public static final int switch_divider = 2131296853;
    public static final int switch_imageview = 2131296854;
    public static final int tabMode = 2131296855;
    public static final int textSpacerNoButtons = 2131296871;
    public static final int text_input_password_toggle = 2131296881;
    public static final int text_layout = 2131296882;
    /**
     * timePicker, timePickerLayout, time_header, time_picker_space and title take the consecutive
     * values 2131296885 to 2131296889.
     */
    public static final int timePicker = 2131296885;
    public static final int timePickerLayout = 2131296886;
    public static final int time_header = 2131296887;
    public static final int time_picker_space = 2131296888;
    public static final int title = 2131296889;
    public static final int title_layout = 2131296892;
    public static final int title_template = 2131296893;
    public static final int toggle_mode = 2131296895;
    public static final int toolbar = 2131296897;
    public static final int topPanel = 2131296900;
    public static final int top_label = 2131296901;
    public static final int top_space = 2131296902;
    public static final int unchecked = 2131296912;
    public static final int unlabeled = 2131296914;
    public static final int unpressed = 2131296915;
    public static final int view_offset_helper = 2131296925;
    public static final int visible = 2131296927;
    public static final int web_view_container = 2131296937;
    public static final int year = 2131296942;
    /**
     * year_picker holds the largest value and leaves 2147483647 - 2131296943 = 16186704 of
     * headroom before int overflow, so year_picker + 16186705 already wraps to a negative int.
     */
    public static final int year_picker = 2131296943;
}
