/*
 * Shows the pictures of the shared CategoryCache in a selectable grid and keeps that grid current.
 * The host must call setSelection before the view is created, because onCreateView hands the
 * SelectionManager and listener to the adapter and subscribes to the manager. Loading goes through
 * a FileLoadManager whose callback rereads the Picture list from the cache. onResume also redraws
 * from the cache and shows the spinner while that list is still null. Reloads come from
 * swipe-to-refresh and from a media-store ContentObserver, whose changes are merged on the main
 * handler into one reload 300 ms after the last change.
 */
package com.ixlalor.filemanager.filedash.select;

import android.app.Activity;
import android.content.Context;
import android.database.ContentObserver;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.ixlalor.filemanager.R;
import com.ixlalor.filemanager.item.FileItem;
import com.ixlalor.filemanager.scan.AppScanner;
import com.ixlalor.filemanager.selection.CategoryCache;
import com.ixlalor.filemanager.task.CancelableBitmapTask;
import com.ixlalor.filemanager.task.FileLoadManager;
import com.ixlalor.filemanager.task.LoadListener;
import com.ixlalor.filemanager.util.MediaCategories;
import com.ixlalor.filemanager.view.SpringGridView;
import com.ixlalor.filemanager.view.SpringRelativeLayout;
import com.ixlalor.smart.ui.util.AppConstants;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class SelectPictureFragment extends Fragment {

	private Context context;
	private SpringGridView gridView;
	private SwipeRefreshLayout refreshLayout;
	private SelectPictureAdapter adapter;
	private ProgressBar progressBar;
	private FileLoadManager loader;
	private View emptyView;
	private ContentObserver observer;
	private final Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * Kept as one instance so a pending reload can be removed or replaced on the handler.
	 */
	private Runnable reloadTask = new Runnable() {

		@Override
		public void run() {
			reload();
		}
	};
	private SelectFileActivity.UpdateListener listener;
	private SelectionManager selection;
	/**
	 * The manager a RefreshCallback was last registered with, so a recreated view does not add a
	 * second listener to the same manager.
	 */
	private SelectionManager listenedSelection;

	private void initViews(View convertView) {
		gridView = (SpringGridView) convertView.findViewById(R.id.image_grid_view);

		refreshLayout = (SwipeRefreshLayout) convertView.findViewById(R.id.swipe_refresh_layout);
		refreshLayout.setColorSchemeResources(AppConstants.HOLO_COLORS);

		progressBar = (ProgressBar) convertView.findViewById(R.id.load_progress_bar);
		emptyView = convertView.findViewById(R.id.empty_view);
		// Needs selection and listener from setSelection and context from onAttach; the adapter
		// starts empty until a load or refreshList fills it.
		adapter = new SelectPictureAdapter(context, selection, listener);
		gridView.setAdapter(adapter);

		SpringRelativeLayout spring = (SpringRelativeLayout) convertView
				.findViewById(R.id.spring_directory_layout);
		spring.addSpringView(R.id.image_grid_view);
		gridView.setEdgeEffectFactory(spring.createEdgeEffectFactory());
		gridView.setOverScrollNested(true);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			gridView.setEdgeEffectColor(0xFFFFFF);
		}
	}

	/**
	 * Takes the Picture list from the cache rather than from the callback's own list. It then
	 * stops the pull indicator, hides the spinner and shows the empty view for a null or empty
	 * result.
	 */
	private void onLoaded(String path) {
		final ArrayList<FileItem> files = CategoryCache
				.getInstance().getFiles(MediaCategories.Category.Picture);
		adapter.setItems(files);
		refreshLayout.setRefreshing(false);
		if (files == null || files.size() == 0) {
			emptyView.setVisibility(View.VISIBLE);
		} else {
			emptyView.setVisibility(View.GONE);
		}
		progressBar.setVisibility(View.GONE);
	}

	private void refreshList() {
		final ArrayList<FileItem> files = CategoryCache
				.getInstance().getFiles(MediaCategories.Category.Picture);
		// A null list means the category has not loaded yet, so the spinner stays visible and the
		// empty view stays hidden; an empty list means it loaded with no pictures.
		if (files != null) {
			if (files.size() == 0) {
				emptyView.setVisibility(View.VISIBLE);
			} else {
				emptyView.setVisibility(View.GONE);
			}
			progressBar.setVisibility(View.GONE);
		} else {
			emptyView.setVisibility(View.GONE);
			progressBar.setVisibility(View.VISIBLE);
		}
		// The adapter never receives null here; an empty list is shown while loading.
		adapter.setItems(files != null ? files : new ArrayList<FileItem>());
	}

	private void setupListeners() {
		refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				reload();
				// Also starts an app-directory scan with the application context after the reload
				// begins.
				AppScanner.getInstance().scanAppDirs(context.getApplicationContext());
			}
		});

		gridView.setRecyclerListener(recyclerListener);

		// Adds the weak callback once per manager instance, since SelectionManager has no method
		// to remove a listener.
		if (listenedSelection != selection) {
			selection.addListener(new RefreshCallback(this));
			listenedSelection = selection;
		}
	}

	private static class RefreshCallback extends SelectionManager.WeakListener<SelectPictureFragment> {

		public RefreshCallback(SelectPictureFragment selectPictureFragment) {
			super(selectPictureFragment);
		}

		@Override
		public void onChanged() {
			// The fragment is held weakly, so the manager does not keep it alive; once it is
			// collected the callback does nothing.
			if (isActive()) {
				SelectPictureFragment selectPictureFragment = getOwner();
				selectPictureFragment.refreshAdapter();
			}
		}

	}

	public void refreshAdapter() {
		adapter.notifyDataSetChanged();
	}

	private void cancelLoad() {
		if (loader != null) {
			loader.cancelAll();
			loader = null;
		}
	}

	private class LoadCallback implements LoadListener {

		@Override
		public void onLoadFinished(MediaCategories.Category category, ArrayList<FileItem> files, String dir,
									boolean scanned) {
			onLoaded(dir);
		}
	}

	private void startLoad() {
		final CategoryCache cache = CategoryCache.getInstance();
		if (!cache.isLoaded(MediaCategories.Category.Picture)) {
			// Runs only when the cache has no Picture list; otherwise refreshList in onResume
			// shows the cached list.
			cancelLoad();
			loader = new FileLoadManager(context, MediaCategories.Category.Picture);
			loader.loadFiles(new LoadCallback(), null, false);
		}
	}

	private void reload() {
		final CategoryCache cache = CategoryCache.getInstance();
		// Unlike startLoad this always loads: it invalidates the cached Picture list, cancels any
		// loader in flight and starts a new one.
		cache.invalidate(MediaCategories.Category.Picture);
		cancelLoad();
		progressBar.setVisibility(View.GONE);
		loader = new FileLoadManager(context, MediaCategories.Category.Picture);
		loader.loadFiles(new LoadCallback(), null, false);
	}

	private void registerObserver() {
		// Change events arrive on the main thread through this handler, and the observer holds the
		// fragment only weakly.
		observer = new ChangeObserver(new Handler(Looper.getMainLooper()), this);
		context.getContentResolver().registerContentObserver(
				MediaCategories.getCategoryUri(MediaCategories.Category.Picture), false, observer);
	}

	private void unregisterObserver() {
		if (observer != null)
			context.getContentResolver().unregisterContentObserver(observer);
	}

	private final AbsListView.RecyclerListener recyclerListener = new AbsListView.RecyclerListener() {

		@Override
		public void onMovedToScrapHeap(View view) {
			ImageView image_content = (ImageView) view.findViewById(R.id.image_content);
			if (image_content != null) {
				Object tag = image_content.getTag();
				// Cancels the thumbnail load still attached to a cell that leaves the screen and
				// clears the tag, so the next bind of that view starts without it.
				if (tag != null && (tag instanceof CancelableBitmapTask)) {
					((CancelableBitmapTask) tag).cancelLoad();
					image_content.setTag(null);
				}
			}
		}

	};

	private static class ChangeObserver extends ContentObserver {
		WeakReference<SelectPictureFragment> fragment;

		public ChangeObserver(Handler handler, SelectPictureFragment fragment) {
			super(handler);
			this.fragment = new WeakReference<SelectPictureFragment>(fragment);
		}

		@Override
		public void onChange(boolean selfChange) {
			SelectPictureFragment context = fragment.get();
			if (context != null) {
				// Removing before posting restarts the 300 ms delay, so a burst of changes yields
				// a single reload.
				context.handler.removeCallbacks(context.reloadTask);
				context.handler.postDelayed(context.reloadTask, 300);
			}
		}
	}

	/**
	 * Must be called before onCreateView, which uses both values.
	 */
	public void setSelection(SelectionManager selection, SelectFileActivity.UpdateListener listener) {
		this.selection = selection;
		this.listener = listener;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.context = activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View convertView = inflater.inflate(R.layout.la_select_picture_fragment, null);
		initViews(convertView);
		startLoad();
		setupListeners();
		registerObserver();
		return convertView;
	}

	@Override
	public void onDestroyView() {
		// Stops the observer, any queued reload and the loader before the views go, since each of
		// these ends in code that touches the views.
		unregisterObserver();
		handler.removeCallbacks(reloadTask);
		cancelLoad();
		refreshLayout.setRefreshing(false);
		progressBar.setVisibility(View.GONE);
		super.onDestroyView();
	}

	@Override
	public void onPause() {
		super.onPause();
		refreshLayout.setRefreshing(false);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Redraws from the cache on every resume, which picks up a list loaded while the fragment
		// was not showing.
		refreshList();
	}

}
