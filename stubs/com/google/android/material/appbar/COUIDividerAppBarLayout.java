package com.google.android.material.appbar;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Stand-in for the com.coui widget kit's COUIDividerAppBarLayout: an AppBarLayout (with a divider line in the kit).
 */
public class COUIDividerAppBarLayout extends AppBarLayout {
    public COUIDividerAppBarLayout(Context context) {
        super(context);
    }

    public COUIDividerAppBarLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public COUIDividerAppBarLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /** The bar lifts (the kit shows its divider) while the bound list is scrolled away from its top. */
    public void bindRecyclerView(RecyclerView recyclerView) {
        if (recyclerView == null) {
            return;
        }
        setLiftable(true);
        setLifted(recyclerView.canScrollVertically(-1));
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView view, int dx, int dy) {
                setLifted(view.canScrollVertically(-1));
            }
        });
    }
}
