package com.coui.appcompat.sidenavigation;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.MotionEvent;
import androidx.drawerlayout.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;

/**
 * Stand-in for the com.coui widget kit's COUISideNavigationBar: a DrawerLayout whose first child that is not the content is the side drawer.
 * Open, the drawer stands beside the content (its host gives the content the drawer's width as start margin): no veil
 * is drawn over the content, and each takes its own touches.
 */
public class COUISideNavigationBar extends DrawerLayout {
    public COUISideNavigationBar(Context context) {
        super(context);
        setScrimColor(Color.TRANSPARENT);
    }

    public COUISideNavigationBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScrimColor(Color.TRANSPARENT);
    }

    public COUISideNavigationBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setScrimColor(Color.TRANSPARENT);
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

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return !isOpen() && super.onInterceptTouchEvent(ev);
    }

    /** A touch on the content beside the open drawer does not close it. */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return !isOpen() && super.onTouchEvent(ev);
    }

    private View mPendingDrawer;
    private boolean mPendingOpen;

    /**
     * Before its first layout DrawerLayout opens or closes a drawer without telling its listeners, which place the
     * content beside it: the stand-in does it right after that layout.
     */
    @Override
    public void openDrawer(View drawerView, boolean animate) {
        if (isLaidOut()) {
            super.openDrawer(drawerView, animate);
        } else {
            mPendingDrawer = drawerView;
            mPendingOpen = true;
        }
    }

    @Override
    public void closeDrawer(View drawerView, boolean animate) {
        if (isLaidOut()) {
            super.closeDrawer(drawerView, animate);
        } else {
            mPendingDrawer = drawerView;
            mPendingOpen = false;
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        View drawer = mPendingDrawer;
        mPendingDrawer = null;
        if (drawer != null && mPendingOpen) {
            super.openDrawer(drawer, false);
        } else if (drawer != null) {
            super.closeDrawer(drawer, false);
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
