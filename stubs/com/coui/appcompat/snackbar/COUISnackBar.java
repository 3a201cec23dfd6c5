package com.coui.appcompat.snackbar;

import android.view.View;
import com.google.android.material.snackbar.Snackbar;

/**
 * Stand-in for the com.coui widget kit's COUISnackBar: a short message bar over a view, here a material Snackbar.
 */
public final class COUISnackBar {
    private COUISnackBar() {
    }

    public static Snackbar make(View view, CharSequence text, int durationMs) {
        Snackbar bar = Snackbar.make(view, text, Snackbar.LENGTH_SHORT);
        bar.setDuration(durationMs);
        return bar;
    }
}
