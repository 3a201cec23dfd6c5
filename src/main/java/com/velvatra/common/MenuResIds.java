/*
 * Copies menu resource ids from R.menu into public static int fields named after their R.menu
 * entries, set once at class initialization and read through the class name.
 */
package com.velvatra.common;

/**
 * 获取Menu ID，出现在 R.menu 类 源码中
 */
public abstract class MenuResIds {
    /**
     * Each value is a menu resource of the kind MenuInflater.inflate takes to fill a Menu; the
     * fields are not final, so reassigning one changes what every later caller inflates.
     */
    public static int file_list_selected_mode_menu = R.menu.file_list_selected_mode_menu;
    public static int menu_edit_mode = R.menu.menu_edit_mode;
    public static int navigation_safe_file_picker = R.menu.navigation_safe_file_picker;
    public static int navigation_tool_decompress = R.menu.navigation_tool_decompress;
    public static int navigation_tool_dfm = R.menu.navigation_tool_dfm;
    public static int navigation_tool_file_drive = R.menu.navigation_tool_file_drive;
    public static int navigation_tool_file_label_list = R.menu.navigation_tool_file_label_list;
    public static int navigation_tool_recycle_bin = R.menu.navigation_tool_recycle_bin;
    public static int navigation_tool_recycle_bin_normal = R.menu.navigation_tool_recycle_bin_normal;
    public static int navigation_tool_remote_mac = R.menu.navigation_tool_remote_mac;
    public static int navigation_tool_replace = R.menu.navigation_tool_replace;
}
