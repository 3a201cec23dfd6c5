package com.coui.appcompat.panel;

import android.content.Context;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import androidx.appcompat.app.AppCompatDialog;

/**
 * Stand-in for the com.coui widget kit's COUIBottomSheetDialog: a dialog that sits at the bottom of the window at full width.
 */
public class COUIBottomSheetDialog extends AppCompatDialog {
    public COUIBottomSheetDialog(Context context) {
        super(context);
    }

    public COUIBottomSheetDialog(Context context, int theme) {
        super(context, theme);
    }

    /** Tints the panel's background with the colour given. */
    public void setPanelBackgroundTintColor(int color) {
        Window window = getWindow();
        if (window != null) {
            window.getDecorView().setBackgroundColor(color);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        layoutAtBottom();
    }

    /** Lays the panel out again for a new configuration (a rotation or a window size change). */
    public void updateLayoutWhileConfigChange(android.content.res.Configuration newConfig) {
        layoutAtBottom();
    }

    private void layoutAtBottom() {
        Window window = getWindow();
        if (window != null) {
            window.setGravity(Gravity.BOTTOM);
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        }
    }
}
