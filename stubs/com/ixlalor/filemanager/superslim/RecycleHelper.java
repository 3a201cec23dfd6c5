package com.ixlalor.filemanager.superslim;

import android.view.View;

/**
 * Stands in for the recycling helper of the SuperSLiM sectioned grid library, which can't be had.
 * The stand-in LayoutManager lets RecyclerView recycle its views, so this helper keeps no views of
 * its own.
 */
public class RecycleHelper {

    /** A view to be laid out. */
    public static class ViewHolder {

        public View view;
    }

    /** Readies the layout of the view for position; no view is held here to take back. */
    public void prepareChild(int position) {
    }
}
