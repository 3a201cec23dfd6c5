/*
 * Lets a subclass stand between a ViewPager and another PagerAdapter: every call goes to the
 * wrapped adapter unchanged, and changes the wrapped adapter announces are announced again by the
 * wrapper to its own observers. Subclasses override only the calls whose positions or results they
 * reshape.
 */
package adapter;

import android.database.DataSetObserver;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

/**
 * A PagerAdapter that hands every call on to the adapter it wraps; subclasses change the calls
 * they need (such as mirroring page positions).
 */
public class PagerAdapterWrapper extends PagerAdapter {
    private final PagerAdapter wrappedAdapter;

    public PagerAdapterWrapper(PagerAdapter adapter) {
        wrappedAdapter = adapter;
        // A pager given the wrapper observes only the wrapper, so without this observer a
        // notifyDataSetChanged on the wrapped adapter would never reach it.
        adapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                // Calling the PagerAdapter method through super skips any subclass override of
                // notifyDataSetChanged and notifies only the wrapper's observers.
                PagerAdapterWrapper.super.notifyDataSetChanged();
            }
        });
    }

    /**
     * Gives callers the adapter whose pages, counts and saved state are actually used.
     */
    public PagerAdapter getWrappedAdapter() {
        return wrappedAdapter;
    }

    @Override
    public int getCount() {
        return wrappedAdapter.getCount();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return wrappedAdapter.isViewFromObject(view, object);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        return wrappedAdapter.instantiateItem(container, position);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        wrappedAdapter.destroyItem(container, position, object);
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        wrappedAdapter.setPrimaryItem(container, position, object);
    }

    @Override
    public void startUpdate(ViewGroup container) {
        wrappedAdapter.startUpdate(container);
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        wrappedAdapter.finishUpdate(container);
    }

    @Override
    public int getItemPosition(Object object) {
        return wrappedAdapter.getItemPosition(object);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return wrappedAdapter.getPageTitle(position);
    }

    @Override
    public float getPageWidth(int position) {
        return wrappedAdapter.getPageWidth(position);
    }

    @Override
    public Parcelable saveState() {
        return wrappedAdapter.saveState();
    }

    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {
        wrappedAdapter.restoreState(state, loader);
    }
}
