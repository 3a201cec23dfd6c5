/*
 * Adapts a list of OPFile search results for an Android list, picking a folder row or a file row
 * for each item and passing the current query to the row's bindView. refreshData replaces the list
 * and the query together, then notifies observers so the list redraws.
 */
package com.ixlalor.filemanager.search;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.ixlalor.filemanager.R;
import com.ixlalor.filemanager.model.OPFile;

import java.util.ArrayList;

public class SearchFileAdapter extends BaseAdapter {

	/**
	 * These two view types must stay 0 and 1, within the count that getViewTypeCount reports.
	 */
	private final int VIEW_TYPE_DIRECTORY = 0;
	private final int VIEW_TYPE_FILE = 1;

	private String mQueryString = null;
	private ArrayList<OPFile> mSearchFiles = new ArrayList<OPFile>();

	private final LayoutInflater mInflater;

	public SearchFileAdapter(Context context) {
		mInflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return mSearchFiles.size();
	}

	@Override
	public Object getItem(int position) {
		return mSearchFiles.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		OPFile item = null;
		// A recycled row may still be loading for its earlier item, so its load tasks are stopped
		// before it is rebound.
		if (view != null) {
			if (view instanceof SearchFolderItemView) {
				// Stop All Load Task
				((SearchFolderItemView) view).stopAllLoadTask();
			} else if (view instanceof SearchFileItemView) {
				// Stop All Load Task
				((SearchFileItemView) view).stopAllLoadTask();
			}
		}

		item = mSearchFiles.get(position);
		if (getItemViewType(position) == VIEW_TYPE_DIRECTORY) {
			// The list recycles rows by view type, so a non-null convertView already has the row
			// class the cast below expects.
			if (view == null) {
				view = mInflater.inflate(R.layout.la_search_folder_item_view,
						null);
			}

			((SearchFolderItemView) view).bindView(item, mQueryString);
		} else if (getItemViewType(position) == VIEW_TYPE_FILE) {
			if (view == null) {
				view = (SearchFileItemView) mInflater.inflate(
						R.layout.la_search_file_item_view, null);
			}

			((SearchFileItemView) view).bindView(item, mQueryString);
		}
		return view;
	}

	public void refreshData(ArrayList<OPFile> items, String query) {
		// A null list empties the current one; otherwise the caller's list itself is held, so the
		// adapter reads the caller's later changes to it.
		if (items == null) {
			mSearchFiles.clear();
		} else {
			mSearchFiles = items;
		}

		mQueryString = query;

		notifyDataSetChanged();
	}

	@Override
	public int getItemViewType(int position) {
		OPFile file = (OPFile) getItem(position);
		return file.isFolder() ? VIEW_TYPE_DIRECTORY : VIEW_TYPE_FILE;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}
}
