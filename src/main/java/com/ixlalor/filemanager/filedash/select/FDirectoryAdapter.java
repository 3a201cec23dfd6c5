/*
 * Supplies rows for a file-selection list. It keeps the current directory's files, sorted by the
 * sort mode read from preferences at construction, plus the subset whose paths appear in the
 * SelectController's global list. updateData replaces and sorts the files, then recomputes that
 * subset and notifies the list. getView reuses rows of two types, folders and files, stopping icon
 * loads on a recycled row before binding the new file.
 */
package com.ixlalor.filemanager.filedash.select;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.ixlalor.filemanager.R;
import com.ixlalor.filemanager.model.OPFile;
import com.ixlalor.filemanager.setting.SharePreferenceUtil;
import com.ixlalor.filemanager.utils.FileSortMode;
import com.ixlalor.filemanager.utils.FileUtil;

import java.util.ArrayList;

public class FDirectoryAdapter extends BaseAdapter {

	private final Context mContext;
	private final LayoutInflater mInflater;
	private final SelectController mSelectController;
	private ArrayList<OPFile> mFiles = new ArrayList<OPFile>();
	//choose file
	private ArrayList<OPFile> mSelectFiles = new ArrayList<OPFile>();
	//file sort mode
	private FileSortMode mFileSortMode;

	private final int VIEW_TYPE_DIRECTORY = 0;

	private final int VIEW_TYPE_FILE = 1;

	public FDirectoryAdapter(Context context, SelectController selectController)
	{
		mSelectController = selectController;
		mInflater = LayoutInflater.from(context);
		mContext = context;
		// The sort mode is read once, so later preference changes only apply to a newly built
		// adapter.
		mFileSortMode = FileSortMode.fromId(SharePreferenceUtil.getFileSortMode(mContext));
	}

	public void updateData(ArrayList<OPFile> files)
	{
		// A non-null list is replaced by the sorted result; null empties the current list in
		// place.
		if (files != null) {
			mFiles = FileUtil.sortFile(mContext, files, mFileSortMode, null);
		}else{
			mFiles.clear();
		}

		updateSelectByGlobal();
	}

	/**
	 * fresh select file list
	 */
	public void updateSelectByGlobal() {
		mSelectFiles.clear();
		for (OPFile file : mFiles) {
			// Membership is by path string, so selection is limited to files in the current
			// listing whose mPath is in the global collection.
			if (mSelectController.getGlobalFiles().contains(file.mPath)) {
				mSelectFiles.add(file);
			}
		}
		notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		return mFiles.size();
	}

	@Override
	public Object getItem(int position) {
		return mFiles.get(position);
	}

	/**
	 * id is position
	 * @param position
	 */
	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		// A recycled row may still be loading icons for its previous file; those loads are stopped
		// before the row is rebound.
		if (convertView != null) {
			if (convertView instanceof FDirectoryFileItem) {
				//STEP: stop all the thread load icon
				((FDirectoryFileItem)convertView).stopAllLoadTask();
			}else if (convertView instanceof FDirectoryFolderItem) {
				((FDirectoryFolderItem)convertView).stopAllLoadTask();
			}
		}

		OPFile file = mFiles.get(position);

		// getViewTypeCount returns 2, so the list only hands back a convertView of the same type
		// as this position.
		if (getItemViewType(position) == VIEW_TYPE_DIRECTORY) {
			
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.la_select_directory_folderitem, null);
			}

			if (convertView instanceof FDirectoryFolderItem) {
				((FDirectoryFolderItem)convertView).bindView(file);
			}

		}else if (getItemViewType(position) == VIEW_TYPE_FILE) {

			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.la_select_directory_fileitem, null);
			}

			if (convertView instanceof FDirectoryFileItem) {
				((FDirectoryFileItem)convertView).bindView(file, mSelectController);
			}

		}

		return convertView;
	}
	
	@Override
	public int getItemViewType(int position) {
		
		OPFile file = (OPFile)getItem(position);
		
		// isFolder alone picks type 0 for folders and type 1 for everything else.
		if(file.isFolder())
		{
			return VIEW_TYPE_DIRECTORY;
		}else{
			return VIEW_TYPE_FILE;
		}
	}
	
	@Override
	public int getViewTypeCount() {
		return 2;
	}
}
