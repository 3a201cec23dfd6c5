/*
 * Holds view resource ids as public static non-final int fields that are read by name, so their
 * order in the class has no effect. Because none is final, assigning one changes the value every
 * later reader sees, and each value has to equal the id the built resources give that view for a
 * lookup with it to reach that view.
 */
package resid;

public abstract class ViewIds {
    public static int add_file_list_root = 2131296388;
    public static int add_file_recycle_view = 2131296389;
    public static int appbar = 2131296426;
    public static int btn_add_file = 2131296464;

    public static int cancel = 2131296487;
    public static int close = 2131296553;
    public static int content_layout = 2131296580;
    public static int coordinator_layout = 2131296584;
    public static int dialog_layout = 2131296682;

    public static int file_list_item_icon = 2131296777;
    public static int file_list_item_title = 2131296786;

    public static int listview_scrollchoice_checkbox = 2131297003;
    public static int rl_item_title = 2131297453;
    public static int save = 2131297473;
    public static int select_arraw_up = 2131297527;
    public static int select_body_content = 2131297528;
    public static int select_root_view = 2131297536;

    public static int select_title_content = 2131297537;
    public static int status_tips = 2131297645;
    public static int toolbar = 2131297725;
    public static int view_pager_wrapper = 2131297807;

    public static int vertical_line = 2131297796;
    public static int button_divider = 2131296478;
    public static int mark_file_list_item_detail = 2131297045;
    public static int actionbar_search_tmp = 2131296369;
    public static int actionbar_search = 2131296368;
    public static int tab_layout = 2131297663;
    public static int viewPager = 2131297801;
}
