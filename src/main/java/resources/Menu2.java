/*
 * Integer identifiers for three menu definitions, held as mutable public static int fields.
 */
package resources;

public abstract class Menu2 {
    public static int folder_picker_option = 2131623950;
    public static int navigation_file_picker = 2131623967;
    public static int single_dialog_option = 2131623987;
}
