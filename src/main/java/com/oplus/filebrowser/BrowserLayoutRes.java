package com.oplus.filebrowser;

/**
 * Layouts of the file browser's storage list.
 */
public final class BrowserLayoutRes {
    public static int more_storage_fragment = R.layout.more_storage_fragment;
}
