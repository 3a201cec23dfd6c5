package com.oplus.filebrowser;

/**
 * View ids of the file browser's storage list.
 */
public final class BrowserViewIds {
    public static int coordinator_layout = R.id.coordinator_layout;
    public static int recycler_view = R.id.recycler_view;
}
