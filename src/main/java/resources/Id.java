/*
 * Maps view names to integer identifiers, one public static int field each. The values rise in the
 * same order as the names sort alphabetically.
 */
package resources;

/**
 * The class is abstract and holds only static fields, so it is used through the class name and
 * cannot be instantiated directly. The fields are not final, so they are not compile-time
 * constants. Readers fetch the current value at run time, any code can reassign a field, and none
 * can serve as a switch case label.
 */
public abstract class Id {
    public static int action_cancel = 2131296330;
    public static int action_new_folder = 2131296347;
    public static int actionbar_ok = 2131296363;
    public static int another_name_view = 2131296420;
    public static int appbar = 2131296426;
    public static int button_divider = 2131296478;
    public static int button_parent = 2131296484;
    public static int content = 2131296576;
    public static int coordinator_layout = 2131296584;
    public static int divider_line = 2131296696;
    public static int fastScroller = 2131296763;
    public static int file_list_item_icon = 2131296777;
    public static int file_list_item_title = 2131296786;
    public static int folder_picker_item_root = 2131296816;
    public static int folder_picker_unmounted = 2131296817;
    public static int icon_layout = 2131296891;
    public static int jump_mark = 2131296955;
    public static int listview_scrollchoice_checkbox = 2131297003;
    public static int main_frame = 2131297033;
    public static int mark_file_list_item_detail = 2131297045;
    public static int mark_file_list_item_icon = 2131297046;
    public static int mark_file_list_item_title = 2131297047;
    public static int mark_radio_button = 2131297048;
    public static int navigation_tool = 2131297155;
    public static int recycler_view = 2131297421;
    public static int rl_item_title = 2131297453;
    public static int save_file = 2131297474;
    public static int select_button = 2131297529;
    public static int select_detail = 2131297531;
    public static int select_info_root = 2131297534;
    public static int select_item_layout = 2131297535;
    public static int text_parent = 2131297702;
    public static int toolbar = 2131297725;
}
