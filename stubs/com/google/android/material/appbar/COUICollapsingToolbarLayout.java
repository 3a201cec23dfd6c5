package com.google.android.material.appbar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;

/**
 * Stand-in for the com.coui widget kit's COUICollapsingToolbarLayout: a CollapsingToolbarLayout whose title can be centred.
 */
public class COUICollapsingToolbarLayout extends CollapsingToolbarLayout {
    public COUICollapsingToolbarLayout(Context context) {
        super(context);
        setTitleEnabled(false);
    }

    public COUICollapsingToolbarLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTitleEnabled(false);
    }

    public COUICollapsingToolbarLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setTitleEnabled(false);
    }

    private boolean titleCenterStyle;

    /**
     * The kit draws the title in its bar; here the bar's toolbar shows it (this layout's own title is
     * drawn within the toolbar's height, which a bar measured as its app bar measures it leaves at 0).
     */
    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i) instanceof androidx.appcompat.widget.Toolbar) {
                ((androidx.appcompat.widget.Toolbar) getChildAt(i)).setTitle(title);
            }
        }
    }

    public void setIsTitleCenterStyle(boolean center) {
        titleCenterStyle = center;
        setExpandedTitleGravity(center ? Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM : Gravity.START | Gravity.BOTTOM);
    }

    public boolean isTitleCenterStyle() {
        return titleCenterStyle;
    }

    /** Whether the bar stands fully expanded: its app bar has not been scrolled up. */
    public boolean isExpanded() {
        android.view.ViewParent parent = getParent();
        return parent instanceof android.view.View ? ((android.view.View) parent).getTop() >= 0 : getTop() >= 0;
    }
}
