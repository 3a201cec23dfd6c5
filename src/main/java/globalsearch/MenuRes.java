/*
 * Holds menu resource identifiers as public, non-final static fields.
 */
package globalsearch;

public abstract class MenuRes {
    public static int global_search_edit_menu = 2131623951;
    public static int global_search_menu = 2131623952;
}
