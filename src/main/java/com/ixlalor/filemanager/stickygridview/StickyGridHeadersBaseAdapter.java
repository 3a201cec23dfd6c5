/*
 * Adapter contract for a grid grouped into numbered headers, each with its own view and item
 * count.
 */
package com.ixlalor.filemanager.stickygridview;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

public interface StickyGridHeadersBaseAdapter extends ListAdapter {
    public int getNumHeaders();

    public View getHeaderView(int header, View convertView, ViewGroup parent);

    public int getCountForHeader(int header);
}
