/*
 * Holds view identifiers as public, non-final static fields. Because they are not final, they are
 * not compile-time constants, so each use reads the field at run time and any code can reassign
 * them. The fields are grouped by shared name prefix.
 */
package globalsearch;

public abstract class IdRes {
    public static int Guideline = 2131296263;
    /**
     * These identifiers share the action prefix and stand apart from the other groups.
     */
    public static int action_cancel = 2131296330;
    public static int action_select_all = 2131296351;
    public static int actionbar_search_view = 2131296370;
    public static int appbar_layout = 2131296427;
    public static int arrow = 2131296429;
    public static int bounce_layout = 2131296462;
    /**
     * These identifiers share the button_ prefix.
     */
    public static int button_grant = 2131296479;
    public static int button_ignore = 2131296480;
    public static int button_layout = 2131296481;
    /**
     * These identifiers share the card_ prefix.
     */
    public static int card_discription = 2131296491;
    public static int card_parent_layout = 2131296493;
    public static int card_view = 2131296495;
    public static int category_title = 2131296504;
    public static int center_icon = 2131296512;
    public static int coordinator_layout = 2131296584;
    public static int deep_search_tips_title = 2131296650;
    public static int divider_line = 2131296696;
    public static int fastScroller = 2131296763;
    public static int file_count = 2131296766;
    /**
     * These identifiers share the file_list_item_ prefix and go together for one list item's
     * views.
     */
    public static int file_list_item_detail = 2131296773;
    public static int file_list_item_divider_line = 2131296774;
    public static int file_list_item_divider_line_1 = 2131296775;
    public static int file_list_item_divider_line_2 = 2131296776;
    public static int file_list_item_icon = 2131296777;
    public static int file_list_item_pc_name = 2131296779;
    public static int file_list_item_source = 2131296780;
    public static int file_list_item_source_img = 2131296781;
    public static int file_list_item_source_img_layout = 2131296782;
    public static int file_list_item_source_layout = 2131296783;
    public static int file_list_item_source_package = 2131296784;
    public static int file_list_item_time = 2131296785;
    public static int file_list_item_title = 2131296786;
    /**
     * These identifiers share the filter and filtrate prefixes.
     */
    public static int filter_container = 2131296797;
    public static int filter_expend = 2131296798;
    public static int filtrate = 2131296799;
    public static int filtrate_container = 2131296800;
    public static int filtrate_line = 2131296801;
    public static int fragment_container = 2131296824;
    public static int item_layout = 2131296935;
    public static int jump_mark = 2131296955;
    public static int label_img = 2131296963;
    public static int label_name = 2131296964;
    public static int listview_scrollchoice_checkbox = 2131297003;
    public static int more_btn = 2131297095;
    public static int navigation_tool = 2131297155;
    public static int permission_root_layout = 2131297256;
    public static int pin_iv = 2131297262;
    public static int pull_down_refresh_root = 2131297391;
    public static int pull_up_refresh_loading_view = 2131297392;
    public static int recycler_view = 2131297421;
    public static int result = 2131297440;
    public static int result_layout = 2131297442;
    public static int rl_item_title = 2131297453;
    public static int rootScrollView = 2131297458;
    public static int root_view = 2131297463;
    /**
     * These identifiers share the search_filter prefix, including search_filer_title as spelled.
     */
    public static int search_filer_title = 2131297503;
    public static int search_filter_keyword = 2131297504;
    public static int search_filter_list = 2131297505;
    public static int search_filter_mask = 2131297506;
    public static int search_filter_panel_scroll_view = 2131297507;
    public static int search_filter_root_layout = 2131297508;
    /**
     * These identifiers share the search_history_ prefix.
     */
    public static int search_history_clear = 2131297510;
    public static int search_history_keyword = 2131297511;
    public static int search_history_list = 2131297512;
    public static int search_history_title = 2131297513;
    public static int search_history_title_layout = 2131297514;
    public static int search_item_root = 2131297515;
    public static int search_label_container = 2131297516;
    /**
     * The last group is tab_layout, toolbar, viewPager and view_pager_wrapper.
     */
    public static int tab_layout = 2131297663;
    public static int toolbar = 2131297725;
    public static int viewPager = 2131297801;
    public static int view_pager_wrapper = 2131297807;
}
