package com.coloros.filemanager.export;

import com.oplus.filemanager.R;

/**
 * The layout ids of the personal-information export page under short names.
 */
public final class LayoutRes {
    private LayoutRes() {
    }

    public static final int activity_user_agreement = R.layout.activity_user_agreement;
}
