package com.coui.appcompat.toolbar;

import android.content.Context;
import android.util.AttributeSet;
import androidx.appcompat.widget.Toolbar;
import android.util.SparseIntArray;
import android.view.View;
import androidx.appcompat.widget.ActionMenuView;

/**
 * Stand-in for the com.coui widget kit's COUIToolbar: a Toolbar whose title can be centred and whose menu items can carry a red dot count.
 */
public class COUIToolbar extends Toolbar {
    public COUIToolbar(Context context) {
        super(context);
    }

    public COUIToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public COUIToolbar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    private boolean titleCenterStyle;
    private boolean insideSideNavigationBar;
    private final SparseIntArray redDots = new SparseIntArray();

    public void setIsTitleCenterStyle(boolean center) {
        titleCenterStyle = center;
        requestLayout();
    }

    public boolean isTitleCenterStyle() {
        return titleCenterStyle;
    }

    public void setIsInsideSideNavigationBar(boolean inside) {
        insideSideNavigationBar = inside;
    }

    public boolean isInsideSideNavigationBar() {
        return insideSideNavigationBar;
    }

    /** Shows a count (0 hides it) on the menu item with the id. */
    public void setRedDot(int itemId, int count) {
        redDots.put(itemId, count);
    }

    public int getRedDot(int itemId) {
        return redDots.get(itemId, 0);
    }

    /** The first ActionMenuView child, where the menu items are laid out. */
    public View getMenuView() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof ActionMenuView) {
                return child;
            }
        }
        return null;
    }
}
