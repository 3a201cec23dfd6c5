/*
 * Shows the device's pictures grouped into buckets and opens a bucket's detail screen on tap. The
 * data lives in CategoryCache under Category.Picture: a FileLoadManager fills it, and its callback
 * refreshes the list from the cache, while onResume only redraws what is already cached. A swipe
 * or a media content change invalidates the cache and reloads, and content changes are debounced
 * through a main-thread handler. The view lifecycle owns the observer, the pending refresh and the
 * running loader, and onDestroyView releases all three.
 */
package com.ixlalor.filemanager.pick;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.ixlalor.filemanager.R;
import com.ixlalor.filemanager.classification.picture.PictureListAdapter;
import com.ixlalor.filemanager.item.FileItem;
import com.ixlalor.filemanager.monitor.MediaObserver;
import com.ixlalor.filemanager.monitor.ModeController;
import com.ixlalor.filemanager.picturedetail.PictureGoupDeitalActivity;
import com.ixlalor.filemanager.scan.AppScanner;
import com.ixlalor.filemanager.selection.CategoryCache;
import com.ixlalor.filemanager.task.FileLoadManager;
import com.ixlalor.filemanager.task.LoadListener;
import com.ixlalor.filemanager.util.MediaCategories;
import com.ixlalor.filemanager.util.MediaCategories.Category;
import com.ixlalor.smart.ui.util.AppConstants;

import java.util.ArrayList;

public class PictureListFragment extends Fragment {

    private Context mContext;
    private SwipeRefreshLayout refreshLayout;
    private ListView listView;
    private PictureListAdapter adapter;
    private ProgressBar progressBar;
    private View emptyView;
    /**
     * Registered in onCreateView and unregistered in onDestroyView.
     */
    private ContentObserver observer;

    /**
     * The single running loader, or null when none is running. It is replaced only after the
     * previous one is cancelled.
     */
    private FileLoadManager manager;
    /**
     * Bound to the main looper, so the debounced refresh updates views on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Kept as one instance so removeCallbacks can drop a pending run before another is posted.
     */
    private Runnable refresh = new Runnable() {
        @Override
        public void run() {
            reloadData();
        }
    };

    private void initViews(View root) {
        listView = (ListView) root.findViewById(R.id.image_list_view);
        refreshLayout = (SwipeRefreshLayout) root.findViewById(R.id.swipe_refresh_layout);
        refreshLayout.setColorSchemeResources(AppConstants.HOLO_COLORS);
        progressBar = (ProgressBar) root.findViewById(R.id.load_progress_bar);
        emptyView = root.findViewById(R.id.empty_view);
        ModeController modeController = new ModeController();
        // The adapter is built here, so every later call in this view's life can rely on it.
        adapter = new PictureListAdapter(mContext, modeController);
        listView.setAdapter(adapter);
    }

    /**
     * Ignores the list it is handed and reads from the cache instead, so the view shows whatever
     * the cache holds once loading ends.
     */
    private final class ScanResultListener implements LoadListener {
        @Override
        public void onLoadFinished(Category category, ArrayList<FileItem> result, String path, boolean isResume) {
            onDataLoaded(path);
        }
    }


    /**
     * Stops both the swipe indicator and the center progress bar. The empty view shows when the
     * cache returns null or no files.
     */
    private void onDataLoaded(String path) {
        final ArrayList<FileItem> files = CategoryCache.getInstance().getFiles(Category.Picture);
        adapter.setItems(files);
        refreshLayout.setRefreshing(false);
        if (files == null || files.size() == 0) {
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
        }
        progressBar.setVisibility(View.GONE);

    }

    /**
     * A null cache list means nothing has loaded yet, so the progress bar shows over an empty
     * list. An empty list means the load found no pictures, so the empty view shows.
     */
    private void updateList() {
        final ArrayList<FileItem> files = CategoryCache.getInstance().getFiles(Category.Picture);
        if (files != null) {
            progressBar.setVisibility(View.GONE);
            if (files.size() == 0) {
                emptyView.setVisibility(View.VISIBLE);
            } else {
                emptyView.setVisibility(View.GONE);
            }
            adapter.setItems(files);
        } else {
            progressBar.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
            adapter.setItems(new ArrayList<FileItem>());

        }
    }

    private void setListeners() {
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                reloadData();
                // A swipe also asks AppScanner to rescan app directories, using the application
                // context rather than the activity.
                AppScanner.getInstance().scanAppDirs(mContext.getApplicationContext());
            }
        });
        listView.setOnItemClickListener(new BucketClickListener());

    }

    /**
     * Each adapter row is the list of FileItems in one bucket, and its first item supplies the
     * bucket's name, id and path. get(0) requires every row to hold at least one item.
     */
    private class BucketClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Adapter sourceAdapter = parent.getAdapter();
            ArrayList<FileItem> allBucketItems = (ArrayList<FileItem>) sourceAdapter.getItem(position);
            FileItem firstItem = allBucketItems.get(0);
            String bucketName = firstItem.bucketName;
            // Buckets under the primary storage's camera and screenshot paths get localized titles
            // instead of their bucket names; the check is by path prefix.
            if (firstItem.path.startsWith("/storage/emulated/0/DCIM/Camera")) {
                bucketName = getString(R.string.camera_group);
            } else if (firstItem.path.startsWith("/storage/emulated/0/Pictures/Screenshots")) {
                bucketName = getString(R.string.hotscreen_group);
            }

            // Go to the detail screen
            Intent intent = new Intent(mContext, PictureGoupDeitalActivity.class);
            // The request_file extra is always true here. The activity is started from the host
            // activity with request code 43, so the result arrives at the activity rather than
            // this fragment.
            intent.putExtra("bucket_name", bucketName);
            intent.putExtra("bucket_id", firstItem.bucketId);
            intent.putExtra("request_file", true);
            ((Activity) mContext).startActivityForResult(intent, 43);

        }
    }

    /**
     * Setting the field to null makes later calls do nothing until a new loader starts.
     */
    private void cancelLoadTask() {
        if (manager != null) {
            manager.cancelAll();
            manager = null;
        }
    }

    /**
     * Scans only when the cache has no pictures; otherwise the updateList call in onResume shows
     * the cached data without a rescan.
     */
    private void startLoad() {
        if (!CategoryCache.getInstance().isLoaded(Category.Picture)) {
            cancelLoadTask();
            manager = new FileLoadManager(mContext, Category.Picture);
            manager.loadFiles(new ScanResultListener(), null, false);
        }
    }

    /**
     * Unlike startLoad, this always invalidates and reloads. The center bar is hidden, and
     * onDataLoaded clears the swipe indicator when the load finishes.
     */
    private void reloadData() {
        CategoryCache.getInstance().invalidate(Category.Picture);
        cancelLoadTask();
        progressBar.setVisibility(View.GONE);
        manager = new FileLoadManager(mContext, Category.Picture);
        manager.loadFiles(new ScanResultListener(), null, false);
    }

    /**
     * Watches only the exact picture URI, because descendant notifications are off. Example: three
     * changes 100 ms apart each cancel and repost the refresh, giving one reload 300 ms after the
     * last change.
     */
    private void registerObserver() {
        observer = new MediaObserver(new Handler(Looper.getMainLooper()), new MediaObserver.MediaChangeListener() {
            @Override
            public void onChanged() {
                handler.removeCallbacks(refresh);
                handler.postDelayed(refresh, 300L);
            }
        });

        mContext.getContentResolver().registerContentObserver(MediaCategories.getCategoryUri(Category.Picture), false, observer);
    }

    private void unregisterObserver() {
        if (observer != null) {
            mContext.getContentResolver().unregisterContentObserver(observer);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mContext = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                         ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.la_classification_listpicture_fragment, null);
        initViews(rootView);
        startLoad();
        setListeners();
        registerObserver();
        return rootView;
    }

    @Override
    public void onDestroyView() {
        // The observer and any pending refresh are removed before the loader is cancelled, so no
        // new reload can start afterwards.
        unregisterObserver();
        handler.removeCallbacks(refresh);
        cancelLoadTask();
        refreshLayout.setRefreshing(false);
        progressBar.setVisibility(View.GONE);
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Only the swipe indicator stops here; a reload that is still running continues.
        refreshLayout.setRefreshing(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        updateList();
    }
}
