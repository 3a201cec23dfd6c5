package com.ixlalor.lib.app;

import android.content.Context;

/**
 * The widget kit's progress dialog: the platform's.
 */
public class ProgressDialog extends android.app.ProgressDialog {

    public ProgressDialog(Context context) {
        super(context);
    }

    public ProgressDialog(Context context, int theme) {
        super(context, theme);
    }
}
