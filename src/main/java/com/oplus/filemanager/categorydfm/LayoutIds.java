/*
 * Holds integer identifiers as public static fields; they are not final, so any code may reassign
 * them.
 */
package com.oplus.filemanager.categorydfm;

public abstract class LayoutIds {
    public static int activity_category_dfm = 2131492893;
    public static int appbar_with_tab_layout_double_sort_secondary = 2131492940;
    public static int fragment_category_dfm = 2131493173;
    public static int fragment_category_parent_dfm = 2131493174;
    public static int layout_type_sort_entry = 2131493224;
}
