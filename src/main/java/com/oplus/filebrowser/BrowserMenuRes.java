package com.oplus.filebrowser;

/**
 * Menus of the file browser's storage list.
 */
public final class BrowserMenuRes {
    public static int more_storage_menu = R.menu.more_storage_menu;
}
