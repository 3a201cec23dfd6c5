package com.oplus.filemanager.categorydfm;

/**
 * Menu ids of the DFM page. Like LayoutIds and ViewIds, these are mutable fields, not compile-time
 * constants.
 */
public abstract class MenuIds {
    public static int category_dfm_menu = R.menu.category_dfm_menu;
}
