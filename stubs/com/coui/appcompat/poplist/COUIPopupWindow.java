package com.coui.appcompat.poplist;

import android.content.Context;
import android.widget.PopupWindow;

/**
 * Stand-in for the com.coui widget kit's COUIPopupWindow: a PopupWindow that can be set to close on a
 * touch outside it.
 */
public class COUIPopupWindow extends PopupWindow {
    public COUIPopupWindow(Context context) {
        super(context);
    }

    /** With true a touch outside the window closes it (the window then also takes focus). */
    public void setDismissTouchOutside(boolean dismiss) {
        setOutsideTouchable(dismiss);
        setFocusable(dismiss);
    }
}
