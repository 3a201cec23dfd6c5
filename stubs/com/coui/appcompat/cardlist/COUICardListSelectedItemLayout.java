package com.coui.appcompat.cardlist;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * Stand-in for the com.coui widget kit's COUICardListSelectedItemLayout: a list item layout whose pressed background can animate.
 */
public class COUICardListSelectedItemLayout extends LinearLayout {
    public COUICardListSelectedItemLayout(Context context) {
        super(context);
    }

    public COUICardListSelectedItemLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public COUICardListSelectedItemLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    private boolean backgroundAnimationEnabled = true;

    public void setBackgroundAnimationEnabled(boolean enabled) {
        backgroundAnimationEnabled = enabled;
    }

    public boolean isBackgroundAnimationEnabled() {
        return backgroundAnimationEnabled;
    }

    private int positionInGroup;

    /** The item's place in its card group (the kit rounds the group's outer corners by it). */
    public void setPositionInGroup(int position) {
        positionInGroup = position;
    }

    public int getPositionInGroup() {
        return positionInGroup;
    }

    /** Shows or clears the highlight of an item a drag hovers over (the kit animates it when asked to). */
    public void n(boolean hover, boolean animate) {
        setHovered(hover);
    }

    /** Brings the item's selected background in (the kit fades it in). */
    public void startAppearAnimation() {
        setPressed(true);
    }

    /** Takes the item's selected background away again (the kit fades it out). */
    public void startDisappearAnimation() {
        setPressed(false);
    }
}
