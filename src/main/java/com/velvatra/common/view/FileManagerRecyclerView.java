package com.velvatra.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.GridLayoutAnimationController;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

/**
 * The file list: a RecyclerView that can refuse touches, scroll back to the top, and pause
 * thumbnail loading while it flings.
 */
public class FileManagerRecyclerView extends RecyclerView {
    private boolean mTouchable = true;
    private boolean mIsSupportDragSlide;
    private boolean hasCheckAnim = true;
    private boolean openOrCloseSideNavigation;
    private int windowWidth;

    public FileManagerRecyclerView(@NonNull Context context) {
        super(context);
    }

    public FileManagerRecyclerView(@NonNull Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FileManagerRecyclerView(@NonNull Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /** While false, touches pass to nothing in the list (used during animations and loading). */
    public void setMTouchable(boolean touchable) {
        mTouchable = touchable;
    }

    public boolean getMTouchable() {
        return mTouchable;
    }

    public void setMIsSupportDragSlide(boolean support) {
        mIsSupportDragSlide = support;
    }

    public boolean getMIsSupportDragSlide() {
        return mIsSupportDragSlide;
    }

    public void setHasCheckAnim(boolean hasCheckAnim) {
        this.hasCheckAnim = hasCheckAnim;
    }

    public boolean getHasCheckAnim() {
        return hasCheckAnim;
    }

    public void setOpenOrCloseSideNavigation(boolean value) {
        openOrCloseSideNavigation = value;
    }

    public boolean getOpenOrCloseSideNavigation() {
        return openOrCloseSideNavigation;
    }

    public void setWindowWidth(int width) {
        windowWidth = width;
    }

    public int getWindowWidth() {
        return windowWidth;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        return mTouchable && super.dispatchTouchEvent(ev);
    }

    /**
     * The lists run GridLayoutAnimationControllers (RecyclerAnimationController), which read each
     * child's row and column: under a GridLayoutManager the children get grid parameters, as a
     * GridView gives them.
     */
    @Override
    protected void attachLayoutAnimationParameters(View child, ViewGroup.LayoutParams params, int index, int count) {
        if (!(getLayoutManager() instanceof GridLayoutManager)) {
            super.attachLayoutAnimationParameters(child, params, index, count);
            return;
        }
        GridLayoutAnimationController.AnimationParameters animationParams =
                params.layoutAnimationParameters instanceof GridLayoutAnimationController.AnimationParameters
                        ? (GridLayoutAnimationController.AnimationParameters) params.layoutAnimationParameters
                        : new GridLayoutAnimationController.AnimationParameters();
        params.layoutAnimationParameters = animationParams;
        int columns = Math.max(1, ((GridLayoutManager) getLayoutManager()).getSpanCount());
        animationParams.count = count;
        animationParams.index = index;
        animationParams.columnsCount = columns;
        animationParams.rowsCount = (count + columns - 1) / columns;
        animationParams.column = index % columns;
        animationParams.row = index / columns;
    }

    public void scrollToTop() {
        stopScroll();
        scrollToPosition(0);
    }

    public void fastSmoothScrollToTop() {
        stopScroll();
        smoothScrollToPosition(0);
    }

    /** Pauses the fragment's image loads while the list flings and resumes them when it stops. */
    public void setLoadStateForScroll(Fragment fragment) {
        addOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                if (!fragment.isAdded()) {
                    return;
                }
                if (newState == SCROLL_STATE_SETTLING) {
                    Glide.with(fragment).pauseRequests();
                } else {
                    Glide.with(fragment).resumeRequests();
                }
            }
        });
    }
}
