/*
 * Shows search history entries as folder or file rows in an Android list, using the same row views
 * as search results but binding each with a null query. refreshData swaps in a new list and
 * notifies observers so the list redraws.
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

public class SearchHistoryFileAdapter extends BaseAdapter {

	private final int VIEW_TYPE_DIRECTORY = 0;
	private final int VIEW_TYPE_FILE = 1;

	private ArrayList<OPFile> mSearchHistoryFiles = new ArrayList<OPFile>();

	private final LayoutInflater mInflater;

	public SearchHistoryFileAdapter(Context context) {
		mInflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return mSearchHistoryFiles.size();
	}

	@Override
	public Object getItem(int position) {
		return mSearchHistoryFiles.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		OPFile item = null;
		// A recycled row's load tasks are stopped before it is reused for another item.
		if (view != null) {
			if (view instanceof SearchFolderItemView) {
				// Stop All Load Task
				((SearchFolderItemView) view).stopAllLoadTask();
			} else if (view instanceof SearchFileItemView) {
				// Stop All Load Task
				((SearchFileItemView) view).stopAllLoadTask();
			}
		}

		item = mSearchHistoryFiles.get(position);
		// The view type comes from isFolder, and the list hands back only rows of the same type,
		// so each cast matches.
		if (getItemViewType(position) == VIEW_TYPE_DIRECTORY) {
			if (view == null) {
				view = mInflater.inflate(R.layout.la_search_folder_item_view,
						null);
			}

			((SearchFolderItemView) view).bindView(item, null);
		} else if (getItemViewType(position) == VIEW_TYPE_FILE) {
			if (view == null) {
				view = mInflater.inflate(R.layout.la_search_file_item_view,
						null);
			}

			((SearchFileItemView) view).bindView(item, null);
		}
		return view;
	}

	public void refreshData(ArrayList<OPFile> items) {

		// The caller's list is held by reference, not copied, so it is shared with the caller.
		mSearchHistoryFiles = items;
		notifyDataSetChanged();
	}

	@Override
	public int getItemViewType(int position) {
		// The list calls this for each position before building a row, so the position must be
		// below getCount.
		OPFile file = (OPFile) getItem(position);
		return file.isFolder() ? VIEW_TYPE_DIRECTORY : VIEW_TYPE_FILE;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}
}
