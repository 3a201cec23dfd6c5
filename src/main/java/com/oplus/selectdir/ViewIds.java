/*
 * Copies the view ids of the path-selection item layouts into public static fields, so other code
 * can refer to them by name. The fields are not final, so each one holds the R value read when the
 * class initializes.
 */
package com.oplus.selectdir;

/**
 * View ids of the path-selection lists' item layouts.
 */
public final class ViewIds {
    public static int add_flag_tv = R.id.add_flag_tv;
    public static int another_name_view = R.id.another_name_view;
    public static int appbar = R.id.appbar;
    public static int checkbox_layout = R.id.checkbox_layout;
    public static int divider_line = R.id.divider_line;
    public static int file_list_item_icon = R.id.file_list_item_icon;
    public static int file_list_item_title = R.id.file_list_item_title;
    public static int jump_mark = R.id.jump_mark;
    public static int listview_scrollchoice_checkbox = R.id.listview_scrollchoice_checkbox;
    public static int mark_file_list_item_detail = R.id.mark_file_list_item_detail;
    public static int path_bar = R.id.path_bar;
}
