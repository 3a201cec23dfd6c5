/*
 * Integer identifiers for layouts, one public static int per layout name, numbered upward in the
 * names' alphabetical order.
 */
package resources;

/**
 * The fields are non-final, so every read happens at run time and any reassignment is seen by all
 * later readers.
 */
public abstract class Layout {
    public static int activity_folder_picker = 2131492897;
    public static int add_activity = 2131492912;
    public static int bottom_select_btn_layout = 2131492942;
    public static int file_browser_activity = 2131493148;
    public static int file_select_list_item = 2131493156;
    public static int file_selection_activity = 2131493157;
    public static int file_selection_fragment = 2131493158;
    public static int folder_picker_activity = 2131493164;
    public static int folder_picker_fragment = 2131493165;
    public static int folder_picker_item = 2131493166;
    public static int mark_list_item_file_picker = 2131493253;
    public static int picker_fragment = 2131493317;
    public static int share_activity = 2131493392;
}
