package com.coui.appcompat.toolbar;

import android.content.Context;
import android.util.AttributeSet;
import androidx.appcompat.widget.ActionMenuView;

/**
 * Stand-in for the com.coui widget kit's COUIActionMenuView: the toolbar's menu view, a plain ActionMenuView.
 */
public class COUIActionMenuView extends ActionMenuView {
    public COUIActionMenuView(Context context) {
        super(context);
    }

    public COUIActionMenuView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
