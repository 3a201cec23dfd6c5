/*
 * Adapter contract mapping each item position to a header id, plus a header view built per
 * position.
 */
package com.ixlalor.filemanager.stickygridview;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

public interface StickyGridHeadersSimpleAdapter extends ListAdapter {
    public long getHeaderId(int position);

    public View getHeaderView(int position, View convertView, ViewGroup parent);
}
