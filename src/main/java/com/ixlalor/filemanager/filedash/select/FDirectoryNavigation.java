/*
 * Renders the breadcrumb bar for the selection browser. On each path change from the shared
 * PathController it rebuilds a row of clickable items from the controller's path stack and scrolls
 * the row to its right end. Clicking an item sets the controller's path to that item's path, which
 * in turn triggers another rebuild. setCurrentRoot must be called before the first path change,
 * and initViews before any change arrives, since changeDirPath uses both the root and the views.
 */
package com.ixlalor.filemanager.filedash.select;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixlalor.filemanager.R;
import com.ixlalor.filemanager.common.PathController;
import com.ixlalor.filemanager.directory.PathNavigationItem;
import com.ixlalor.filemanager.model.OPPath;
import com.ixlalor.filemanager.model.OPRootInfo;
import com.ixlalor.filemanager.utils.ColorUtil;

import java.util.LinkedList;

/** Handle the Directory Navigation */
public class FDirectoryNavigation {

	private final Context mContext;

	private final LayoutInflater mInflater;

	private final PathController mPathController;

	/**
	 * One listener is shared by all items; each item carries its own path.
	 */
	private final MyClickListener mMyClickListener = new MyClickListener();

	private HorizontalScrollView mScrollView;

	private LinearLayout mNavigationContainer;
	
	private TextView mRootView;

	/**
	 * Null until setCurrentRoot; its title may be rewritten when the root item is built.
	 */
	private OPRootInfo mCurrentRoot = null;

	public FDirectoryNavigation(Context context, PathController pathController) {
		mContext = context;
		mInflater = LayoutInflater.from(context);
		mPathController = pathController;
	}

	public void setCurrentRoot(OPRootInfo root) {
		mCurrentRoot = root;
	}

	public OPRootInfo getCurrentRoot() {
		return mCurrentRoot;
	}

	public void initViews(View root) {
		mRootView = (TextView) root.findViewById(R.id.root_view);
		mScrollView = (HorizontalScrollView) root.findViewById(R.id.horizontal_scrollview);
		mNavigationContainer = (LinearLayout) root.findViewById(R.id.navigation_view);

		//STEP: the root dir has no title, so hide it.
		mRootView.setVisibility(View.GONE);
	}

	public void setupListener() {
		// The listener forwards changes only while isActive() holds.
		mPathController.addListener(new MyPathListener(this));
	}
	
	private void changeDirPath(OPPath newDir) {

		// Without a root there is no title for the root item, so the bar is left as it is.
		if (mCurrentRoot == null) {
			return;
		}

		// The bar is rebuilt in full on every change rather than updated.
		mNavigationContainer.removeAllViews();
		final LinkedList<OPPath> paths = mPathController.getPathStack();

		// Walks from the last stack element to index 0, so index 0, marked current, ends up
		// rightmost. Example: a stack of 3 adds items for 2, 1, then 0, highlighting the last.
		for (int i = paths.size() - 1; i >= 0; i--) {
			mNavigationContainer.addView(
					createPathNavigationItem(paths.get(i), i == 0));
		}

		scrollToCurrentPath();
	}

	private void scrollToCurrentPath() {
		//STEP: scroll to the end once the new items are laid out.
		mScrollView.post(new Runnable() {
			@Override
			public void run() {
				// Posting defers the scroll until after layout, so the scroll width includes the
				// new items.
				mScrollView.fullScroll(View.FOCUS_RIGHT);
			}
		});
	}

	private TextView createPathNavigationItem(OPPath path, boolean isCurrent) {
		PathNavigationItem item = (PathNavigationItem) mInflater.inflate(
				R.layout.la_main_directory_navigationitem, null);
		
		// Root items show the root's title instead of the path name.
		if (path.isRoot()) {
			/*STEP :
			 * #1. internal storage just shows the string "internal_storage"
			 * #2. external storage and OTG device show the string "external_otg"
			 *     if they have no title
			 * */
			final String internalStorageRootId = "primary";

			// A rootId of "primary" always overwrites the title; other roots are renamed only when
			// their title is empty, and the change stays on mCurrentRoot.
			if (internalStorageRootId.equals(mCurrentRoot.rootId)) {
				mCurrentRoot.title = mContext.getString(R.string.internal_storage);
			} else if (TextUtils.isEmpty(mCurrentRoot.title)) {
				mCurrentRoot.title = mContext.getString(R.string.external_otg);
			}
			
			item.setText(mCurrentRoot.title);
		} else {
			item.setText(path.mName);
		}

		if (isCurrent) {
			// The current item and the others differ only in the third argument to
			// createColorById, 54 versus 24.
			item.setTextColor(ColorUtil.createColorById(mContext,
					R.color.list_text_base, 54));
		} else {
			item.setTextColor(ColorUtil.createColorById(mContext,
					R.color.list_text_base, 24));
		}

		item.setPath(path);
		item.setOnClickListener(mMyClickListener);
		return item;
	}

	private static class MyPathListener extends
			PathController.PathListenerBase<FDirectoryNavigation> {

		public MyPathListener(FDirectoryNavigation fDirectoryNavigation) {
			super(fDirectoryNavigation);
		}

		@Override
		public void changedDirPath(OPPath newDir) {
			if (isActive()) {
				getOwner().changeDirPath(newDir);
			}
		}
	}

	private class MyClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// Only PathNavigationItem views receive this listener, through
			// createPathNavigationItem.
			PathNavigationItem item = (PathNavigationItem) v;

			mPathController.setPath(item.getPath());
		}
	}
}
