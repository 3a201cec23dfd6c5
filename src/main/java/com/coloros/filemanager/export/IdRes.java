package com.coloros.filemanager.export;

import com.oplus.filemanager.R;

/**
 * The view ids of the personal-information export page under short names.
 */
public final class IdRes {
    private IdRes() {
    }

    public static final int rootView = R.id.rootView;
    public static final int scrollView = R.id.scrollView;
    public static final int container = R.id.container;
}
