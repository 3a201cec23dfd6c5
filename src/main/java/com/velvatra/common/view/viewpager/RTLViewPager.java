/*
 * Lets callers work with logical page indexes while the pages are laid out in reverse when the
 * layout direction is right-to-left. setAdapter wraps the adapter in MirroredAdapter, which maps
 * each position the pager asks about to its mirrored index. Listeners are wrapped so that reported
 * positions are mirrored back, and getCurrentItem and setCurrentItem mirror in both directions.
 * The direction is saved and restored with the view state, and a direction change re-notifies the
 * adapter while keeping the same logical page. Touch input can be switched off, and exceptions
 * from the base touch handling are logged and swallowed.
 */
package com.velvatra.common.view.viewpager;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import adapter.PagerAdapterWrapper;

import com.velvatra.common.utils.FileManagerLog;

import java.util.HashMap;
import java.util.Map;

public class RTLViewPager extends ViewPager {
    /**
     * isRtl treats 1 as right-to-left; this class updates the value on direction changes and on
     * state restore.
     */
    public int layoutDirection = 0;
    /**
     * Maps each caller listener to its wrapper, so removeOnPageChangeListener can unregister the
     * wrapper that the base class holds.
     */
    public final Map pageListenerMap = new HashMap();
    public boolean userInputEnabled = true;

    public class MirroredAdapter extends PagerAdapterWrapper {
        public MirroredAdapter(PagerAdapter pagerAdapter) {
            super(pagerAdapter);
        }

        /**
         * Reverses the index in RTL: with 4 pages, position 0 maps to 3 and 3 maps to 0. Applying
         * it twice gives back the original index.
         */
        public int mirrorIndex(int position) {
            return isPagerRtl(RTLViewPager.this) ? (getCount() - 1) - position : position;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, mirrorIndex(position), object);
        }

        @Override
        public int getItemPosition(Object object) {
            int itemPosition = super.getItemPosition(object);
            if (!isPagerRtl(RTLViewPager.this)) {
                return itemPosition;
            }
            // -1 and -2 are PagerAdapter's POSITION_UNCHANGED and POSITION_NONE. In RTL both
            // become POSITION_NONE, and every other position is mirrored.
            if (itemPosition == -1 || itemPosition == -2) {
                return -2;
            }
            return mirrorIndex(itemPosition);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return super.getPageTitle(mirrorIndex(position));
        }

        @Override
        public float getPageWidth(int position) {
            return super.getPageWidth(mirrorIndex(position));
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            return super.instantiateItem(container, mirrorIndex(position));
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            super.setPrimaryItem(container, mirrorIndex(position), object);
        }
    }

    public class MirroredPageChangeListener implements OnPageChangeListener {
        public final OnPageChangeListener delegate;
        public final RTLViewPager viewPager;

        public MirroredPageChangeListener(RTLViewPager rTLViewPager, OnPageChangeListener onPageChangeListener) {
            this.viewPager = rTLViewPager;
            this.delegate = onPageChangeListener;
        }

        @Override
        public void onPageScrollStateChanged(int i) {
            // Scroll state carries no position, so it passes through unchanged.
            this.delegate.onPageScrollStateChanged(i);
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            int width = RTLViewPager.this.getWidth();
            PagerAdapter innerAdapter = this.viewPager.getInnerAdapter();
            // In RTL the scroll position and offset are converted to the mirrored page.
            if (isPagerRtl(this.viewPager) && innerAdapter != null) {
                int count = innerAdapter.getCount();
                // Example with width 1000, full-width pages, 3 pages, position 0 and 300 px: the
                // loop ends at page = 1 with -700. The result is position 1, 700 px, offset 0.7.
                int pageWidth = positionOffsetPixels + ((int) ((1.0f - innerAdapter.getPageWidth(position)) * ((float) width)));
                // pageWidth starts as the offset plus the part of the viewport that the current
                // page leaves uncovered. The loop moves right one page at a time, subtracting each
                // page's pixel width, until that distance is used up or the pages run out.
                int page = position;
                while (page < count && pageWidth > 0) {
                    page++;
                    pageWidth -= (int) (((float) width) * innerAdapter.getPageWidth(page));
                }
                // page is the raw index reached. Mirroring it gives the position reported to the
                // delegate, and the negated leftover becomes the pixel offset; dividing that by
                // the page's pixel width gives the fraction.
                position = (count - page) - 1;
                positionOffsetPixels = -pageWidth;
                positionOffset = ((float) positionOffsetPixels) / (innerAdapter.getPageWidth(position) * ((float) width));
            }
            this.delegate.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }

        @Override
        public void onPageSelected(int i) {
            // The selected index is mirrored back to a logical one before it reaches the caller's
            // listener.
            this.delegate.onPageSelected(mirrorPositionOf(this.viewPager, i));
        }
    }

    public static class SavedState implements Parcelable {
        public static final ClassLoaderCreator<SavedState> CREATOR = new ClassLoaderCreator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel parcel) {
                return createFromParcel(parcel, null);
            }

            @Override
            public SavedState createFromParcel(Parcel parcel, ClassLoader classLoader) {
                return new SavedState(parcel, classLoader);
            }

            @Override
            public SavedState[] newArray(int i) {
                return new SavedState[i];
            }
        };
        public final int rtlDirection;
        public final Parcelable superState;

        public SavedState(int i, Parcelable parcelable) {
            this.rtlDirection = i;
            this.superState = parcelable;
        }

        /**
         * Reads the direction first and then the base state, the order in which writeToParcel
         * writes them. A null loader falls back to this class's loader.
         */
        public SavedState(Parcel parcel, ClassLoader classLoader) {
            if (classLoader == null) {
                classLoader = getClass().getClassLoader();
            }
            this.rtlDirection = parcel.readInt();
            this.superState = parcel.readParcelable(classLoader);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel parcel, int i) {
            parcel.writeInt(this.rtlDirection);
            parcel.writeParcelable(this.superState, i);
        }
    }

    public RTLViewPager(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    /**
     * Static accessors that let the inner classes reach the pager they report on.
     */
    public static boolean isPagerRtl(RTLViewPager rTLViewPager) {
        return rTLViewPager.isRtl();
    }

    public static int mirrorPositionOf(RTLViewPager rTLViewPager, int i) {
        return rTLViewPager.mirrorPosition(i);
    }

    public final boolean isRtl() {
        return 1 == this.layoutDirection;
    }

    public final int mirrorPosition(int i) {
        PagerAdapter innerAdapter = getInnerAdapter();
        // Without an adapter, or in LTR, the index is returned unchanged; in RTL with 3 pages, 0
        // maps to 2.
        return (innerAdapter == null || !isRtl()) ? i : (innerAdapter.getCount() - 1) - i;
    }

    public final PagerAdapter wrapAdapter(PagerAdapter pagerAdapter) {
        // A null adapter stays null, so setAdapter(null) clears the pager instead of wrapping
        // nothing.
        return pagerAdapter == null ? null : new MirroredAdapter(pagerAdapter);
    }

    @Override
    public void addOnPageChangeListener(OnPageChangeListener onPageChangeListener) {
        MirroredPageChangeListener mirroredPageChangeListener = new MirroredPageChangeListener(this, onPageChangeListener);
        this.pageListenerMap.put(onPageChangeListener, mirroredPageChangeListener);
        super.addOnPageChangeListener(mirroredPageChangeListener);
    }

    @Override
    public PagerAdapter getAdapter() {
        PagerAdapter innerAdapter = getInnerAdapter();
        // Returns the caller's adapter, not the wrapper; getInnerAdapter returns what the base
        // class actually holds.
        return innerAdapter instanceof MirroredAdapter ? ((MirroredAdapter) innerAdapter).getWrappedAdapter() : innerAdapter;
    }

    @Override
    public int getCurrentItem() {
        return mirrorPosition(super.getCurrentItem());
    }

    public PagerAdapter getInnerAdapter() {
        return super.getAdapter();
    }

    public boolean isUserInputEnabled() {
        return this.userInputEnabled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent motionEvent) {
        boolean intercepted = false;
        // When input is disabled nothing is intercepted, so touches reach the children. An
        // exception from the base handling is logged and reported as not intercepted.
        if (!this.userInputEnabled) {
            return false;
        }
        try {
            intercepted = super.onInterceptTouchEvent(motionEvent);
        } catch (Exception e) {
            FileManagerLog.errorWithTag("RTLViewPager", "onInterceptTouchEvent exception:" + e.getMessage());
        }
        return intercepted;
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The children are measured without a height limit, and the tallest one becomes an
        // EXACTLY height for this pager.
        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            int childCount = getChildCount();
            int makeMeasureSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            int maxHeight = 0;
            for (int index = 0; index < childCount; index++) {
                View childAt = getChildAt(index);
                childAt.measure(widthMeasureSpec, makeMeasureSpec);
                maxHeight = Math.max(maxHeight, childAt.getMeasuredHeight());
            }
            // With no children, the height becomes 0.
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public void onRestoreInstanceState(Parcelable parcelable) {
        if (!(parcelable instanceof SavedState)) {
            super.onRestoreInstanceState(parcelable);
            return;
        }
        SavedState savedState = (SavedState) parcelable;
        // The direction is set before the base state is restored, so later mirroring uses the
        // direction that was in force when the state was saved.
        this.layoutDirection = savedState.rtlDirection;
        super.onRestoreInstanceState(savedState.superState);
    }

    @Override
    public void onRtlPropertiesChanged(int i) {
        super.onRtlPropertiesChanged(i);
        // i is the new layout direction; if it is unchanged, there is nothing to do.
        if (i == this.layoutDirection) {
            return;
        }
        PagerAdapter innerAdapter = getInnerAdapter();
        // The logical page is read before the direction changes, because getCurrentItem mirrors
        // using the current direction. Example with 3 pages: logical page 0 is raw 0 in LTR, and
        // after switching to RTL, setCurrentItem(0) moves to raw 2.
        int currentItem = innerAdapter != null ? getCurrentItem() : 0;
        this.layoutDirection = i;
        if (innerAdapter != null) {
            // Notifying first lets getItemPosition reorder the pages for the new direction before
            // the current item is set.
            innerAdapter.notifyDataSetChanged();
            setCurrentItem(currentItem);
        }
    }

    @Override
    public Parcelable onSaveInstanceState() {
        return new SavedState(this.layoutDirection, super.onSaveInstanceState());
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        // Disabled input leaves the event unconsumed; an exception from the base class is logged
        // and also returns false.
        if (!this.userInputEnabled) {
            return false;
        }
        try {
            return super.onTouchEvent(motionEvent);
        } catch (Exception e) {
            FileManagerLog.errorWithTag("RTLViewPager", "onTouchEvent exception:" + e.getMessage());
            return false;
        }
    }

    @Override
    public void removeOnPageChangeListener(OnPageChangeListener onPageChangeListener) {
        // Only listeners added through addOnPageChangeListener are found; an unknown listener is
        // ignored.
        MirroredPageChangeListener mirroredPageChangeListener = (MirroredPageChangeListener) this.pageListenerMap.remove(onPageChangeListener);
        if (mirroredPageChangeListener != null) {
            super.removeOnPageChangeListener(mirroredPageChangeListener);
        }
    }

    @Override
    public void setAdapter(PagerAdapter pagerAdapter) {
        super.setAdapter(wrapAdapter(pagerAdapter));
        // Selects logical page 0, which in RTL is the last raw page.
        setCurrentItem(0);
    }

    @Override
    public void setCurrentItem(int i) {
        // Callers pass logical indexes, and the base class receives the raw one.
        super.setCurrentItem(mirrorPosition(i));
    }

    @Override
    public void setCurrentItem(int i, boolean smoothScroll) {
        super.setCurrentItem(mirrorPosition(i), smoothScroll);
    }

    @Override
    @Deprecated
    public void setOnPageChangeListener(OnPageChangeListener onPageChangeListener) {
        // This wrapper is not recorded in pageListenerMap.
        super.setOnPageChangeListener(new MirroredPageChangeListener(this, onPageChangeListener));
    }

    /**
     * Takes effect on the next touch event; setCurrentItem calls still change pages.
     */
    public void setUserInputEnabled(boolean enabled) {
        this.userInputEnabled = enabled;
    }
}
