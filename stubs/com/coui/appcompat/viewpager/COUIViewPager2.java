/*
 * Creates the inner ViewPager2 in a field initializer and adds it in an instance block. Both run
 * before any constructor body, so whichever constructor is used, the pager exists and fills the
 * frame.
 */
package com.coui.appcompat.viewpager;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

/**
 * Stand-in for the com.coui widget kit's COUIViewPager2: a ViewPager2 (final in AndroidX, so held inside a FrameLayout) with the calls passed on.
 */
public class COUIViewPager2 extends FrameLayout {
    public COUIViewPager2(Context context) {
        super(context);
    }

    public COUIViewPager2(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public COUIViewPager2(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    private final ViewPager2 pager = new ViewPager2(getContext());

    {
        addView(pager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /** The pager inside, for a tab mediator. */
    public ViewPager2 getViewPager() {
        return pager;
    }

    public void setAdapter(RecyclerView.Adapter<?> adapter) {
        pager.setAdapter(adapter);
    }

    public RecyclerView.Adapter<?> getAdapter() {
        return pager.getAdapter();
    }

    public int getCurrentItem() {
        return pager.getCurrentItem();
    }

    public void setCurrentItem(int item) {
        pager.setCurrentItem(item);
    }

    public void setCurrentItem(int item, boolean smoothScroll) {
        pager.setCurrentItem(item, smoothScroll);
    }

    public void setUserInputEnabled(boolean enabled) {
        pager.setUserInputEnabled(enabled);
    }

    public boolean isUserInputEnabled() {
        return pager.isUserInputEnabled();
    }

    public void setOffscreenPageLimit(int limit) {
        pager.setOffscreenPageLimit(limit);
    }

    public void registerOnPageChangeCallback(ViewPager2.OnPageChangeCallback callback) {
        pager.registerOnPageChangeCallback(callback);
    }
}
