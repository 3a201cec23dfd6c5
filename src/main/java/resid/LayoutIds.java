/*
 * Holds layout resource ids as static non-final ints; reassigning one changes every later read of
 * that field.
 */
package resid;

public abstract class LayoutIds {
    public static int add_file_panel_dialog = 2131492916;
    public static int add_file_panel_list_fragment = 2131492917;
    public static int add_file_panel_list_item = 2131492918;
    public static int selected_file_list_item = 2131493390;
    public static int selected_file_panel_dialog = 2131493391;
}
