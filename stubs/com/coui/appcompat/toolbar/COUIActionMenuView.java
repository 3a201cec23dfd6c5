package com.coui.appcompat.toolbar;

import android.content.Context;
import android.util.AttributeSet;
import androidx.appcompat.widget.ActionMenuView;
import com.coui.appcompat.poplist.COUIPopupListWindow;

/**
 * Stand-in for the com.coui widget kit's COUIActionMenuView: the toolbar's menu view, a plain ActionMenuView.
 * The kit opens its overflow as a COUIPopupListWindow and hands it to the overflow menu listener; this
 * stand-in's overflow is the platform's, so the listener is kept but has no kit popup to receive.
 */
public class COUIActionMenuView extends ActionMenuView {
    public COUIActionMenuView(Context context) {
        super(context);
    }

    public COUIActionMenuView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Receives the overflow popup list when the kit opens it. */
    public interface OnOverflowMenuListener {
        void onOverflowMenuShown(COUIPopupListWindow popup);
    }

    private boolean useBackgroundBlur;
    private OnOverflowMenuListener overflowMenuListener;

    public void setUseBackgroundBlur(boolean use) {
        useBackgroundBlur = use;
    }

    public void setOverflowMenuListener(OnOverflowMenuListener listener) {
        overflowMenuListener = listener;
    }
}
