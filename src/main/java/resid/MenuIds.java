/*
 * Holds menu resource ids as static non-final int fields.
 */
package resid;

public abstract class MenuIds {
    public static int add_file_panel_dialog_menu_bar = 2131623936;
    public static int selected_file_panel_dialog_menu_bar = 2131623985;
}
