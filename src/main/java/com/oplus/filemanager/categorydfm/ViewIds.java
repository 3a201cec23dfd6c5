/*
 * Groups integer identifiers as public static int fields on an abstract class with no other
 * members. The fields are not final, so any class can overwrite a value at runtime, and every
 * later read sees the new value. The class has no constructor of its own and is abstract, so
 * callers only read or write the static fields.
 */
package com.oplus.filemanager.categorydfm;

/**
 * No instance state exists; every member is static and shared process-wide through the class.
 */
public abstract class ViewIds {
    public static int action_setting = 2131296353;
    public static int actionbar_edit = 2131296362;
    public static int actionbar_preview = 2131296365;
    public static int actionbar_scan_mode = 2131296367;
    public static int actionbar_search = 2131296368;
    public static int activity_divider_line = 2131296374;
    public static int anchor_view = 2131296407;
    public static int appbar_layout = 2131296427;
    public static int common_permission_empty = 2131296565;
    public static int coordinator_layout = 2131296584;
    public static int fastScroller = 2131296763;
    public static int fragment_container_view = 2131296825;
    public static int navigation_sort = 2131297153;
    public static int navigation_tool = 2131297155;
    public static int navigation_type_sort = 2131297159;
    public static int recycler_view = 2131297421;
    public static int root_view = 2131297463;
    public static int sort_entry_anchor = 2131297605;
    public static int sort_entry_file_count_text = 2131297606;
    public static int sort_entry_order_img = 2131297607;
    public static int sort_entry_order_text = 2131297608;
    public static int sort_entry_view = 2131297609;
    public static int tab_layout = 2131297663;
    public static int toolbar = 2131297725;
    public static int type_order_img = 2131297779;
    public static int type_order_text = 2131297780;
    public static int viewPager = 2131297801;
    public static int view_pager_wrapper = 2131297807;
}
