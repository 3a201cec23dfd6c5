package com.coui.appcompat.sidenavigation;

import android.content.Context;
import android.util.AttributeSet;
import androidx.drawerlayout.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;

/**
 * Stand-in for the com.coui widget kit's COUISideNavigationBar: a DrawerLayout whose first child that is not the content is the side drawer.
 */
public class COUISideNavigationBar extends DrawerLayout {
    public COUISideNavigationBar(Context context) {
        super(context);
    }

    public COUISideNavigationBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public COUISideNavigationBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Told of the drawer's events beside DrawerLayout's: width and mode changes, and each slide
     * step with the drawer's offset in pixels.
     */
    public interface SideNavigationListener extends DrawerLayout.DrawerListener {
        void onDrawerWidthChanged(int oldWidth, int newWidth, int mode);

        void onDrawerSlide(View drawerView, float slideOffset, int offsetX, int state);

        void onDrawerModeChanged(int mode);

        @Override
        default void onDrawerSlide(View drawerView, float slideOffset) {
            onDrawerSlide(drawerView, slideOffset, (int) (drawerView.getWidth() * slideOffset), 0);
        }
    }

    private boolean mParentChildHierarchy;
    private boolean mHandlerEditModeMask;

    public void setParentChildHierarchy(boolean parentChild) {
        mParentChildHierarchy = parentChild;
    }

    public void setHandlerEditModeMask(boolean handle) {
        mHandlerEditModeMask = handle;
    }

    /** The drawer: the child laid out with a gravity, or null before inflation. */
    public View getDrawerView() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (((LayoutParams) child.getLayoutParams()).gravity != Gravity.NO_GRAVITY) {
                return child;
            }
        }
        return null;
    }

    public int getDrawerViewWidth() {
        View drawer = getDrawerView();
        return drawer == null ? 0 : drawer.getWidth();
    }
}
