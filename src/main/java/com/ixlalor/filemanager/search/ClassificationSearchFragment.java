/*
 * Shows search results and a history of opened paths for one file category, switching a single
 * screen between a result list, a history list and an empty-text view. startSearch replaces any
 * running LoadBase, and its MySearchListener hands results to refreshAdapter. trySwitchHistory
 * debounces a LoadHistoryFileTask that reads stored paths on a pool thread, prunes missing ones
 * and returns to updateHistoryData on the UI thread. setType should be called before searching or
 * loading history, because mCurrentType keys both the loader and the stored history. onDestroyView
 * stops the pending runnable, the search and the history task.
 */
package com.ixlalor.filemanager.search;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.TextView;

import com.ixlalor.filemanager.R;
import com.ixlalor.filemanager.cache.RootCacheManager;
import com.ixlalor.filemanager.loader.LoadBase;
import com.ixlalor.filemanager.loader.LoadFileListener;
import com.ixlalor.filemanager.model.OPDirectory;
import com.ixlalor.filemanager.model.OPFile;
import com.ixlalor.filemanager.model.OPRootInfo;
import com.ixlalor.filemanager.setting.SharePreferenceUtil;
import com.ixlalor.filemanager.util.MediaCategories;
import com.ixlalor.filemanager.utils.FileCategoryUtil;
import com.ixlalor.filemanager.utils.FileCategoryUtil.FileCategory;
import com.ixlalor.filemanager.util.FragmentTracker;
import com.ixlalor.filemanager.utils.IntentsActionPolicy;
import com.ixlalor.filemanager.utils.MediaStorageUtil;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class ClassificationSearchFragment extends Fragment {
    private Context mContext;

    private ListView mListView;
    private ListView mHistoryListView;
    private TextView mEmptyView;

    private SearchFileAdapter mAdapter;
    private SearchHistoryFileAdapter mHistoryAdaper;

    private LoadBase mSearchTask;
    private final FileItemClickListener mItemClickListener = new FileItemClickListener();
    private final HistoryFileItemClickListener mHistoryItemClickListener = new HistoryFileItemClickListener();
    private FileCategory mCurrentType;
    /**
     * Bound to the main looper, so the delayed history runnable always runs on the UI thread and
     * may touch views.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Runnable mLoadHistoryRunnable = new Runnable() {

        @Override
        public void run() {
            startLoadHistoryTask();
        }
    };

    /**
     * Only the latest history task is kept; startLoadHistoryTask cancels and replaces it.
     */
    private LoadHistoryFileTask mLoadHistoryTask;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The activity serves as the context for adapters, loaders, the history task and
        // preference access.
        mContext = activity;
    }

    private void startLoadHistoryTask() {
        // Cancelling first stops an older load from delivering stale results after a newer one was
        // requested.
        cancelLoadHistoryTask();
        mLoadHistoryTask = new LoadHistoryFileTask(mContext, this, mCurrentType);
        mLoadHistoryTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void cancelLoadHistoryTask() {
        if (mLoadHistoryTask != null) {
            mLoadHistoryTask.cancel(true);
            // cancel(true) stops onPostExecute from running, while the signal makes the task's
            // loops exit early.
            mLoadHistoryTask.cancelExcutor();
            mLoadHistoryTask = null;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The instance survives configuration changes, so mCurrentType and the running tasks
        // persist while onCreateView rebuilds the views.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.la_search_fragment, null);
        // initViews must run first because setupHistoryListView needs mHistoryListView; the footer
        // is added before the adapter is set, which older ListView versions require.
        initViews(view);
        setupHistoryListView();
        initData();
        setupListener();
        return view;
    }

    @Override
    public void onDestroyView() {
        // Stopping work before the views go away keeps a late callback from updating a discarded
        // view hierarchy.
        removeRunnable();
        cancelSearch();
        cancelLoadHistoryTask();
        super.onDestroyView();
        FragmentTracker.untrack(this);
    }

    private void setupHistoryListView() {
        LayoutInflater inflater = LayoutInflater.from(mContext);
        View footerView = inflater.inflate(R.layout.la_search_historylist_footer, null);
        // The footer carries no data and is not selectable, so it never reaches the item click
        // listener.
        mHistoryListView.addFooterView(footerView, null, false);
        footerView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Reads every stored path for the current category and removes exactly that list,
                // which clears the category's history.
                List<String> readHistoryFilesPreference = SharePreferenceUtil.getHistory(mContext, MediaCategories.getCategory(FileCategoryUtil.getTypeIndex(mCurrentType)));
                SharePreferenceUtil.removeHistory(readHistoryFilesPreference, mContext, MediaCategories.getCategory(FileCategoryUtil.getTypeIndex(mCurrentType)));
                mHistoryAdaper.refreshData(new ArrayList<OPFile>());
                mHistoryListView.setVisibility(View.GONE);
            }
        });
    }

    private void removeRunnable() {
        mHandler.removeCallbacks(mLoadHistoryRunnable);
    }

    private void cancelSearch() {
        if (mSearchTask != null) {
            // Clearing the field makes a second cancelSearch a no-op.
            mSearchTask.cancelLoad();
            mSearchTask = null;
        }
    }

    private void setupListener() {
        mListView.setOnItemClickListener(mItemClickListener);
        mHistoryListView.setOnItemClickListener(mHistoryItemClickListener);
    }

    private void initData() {
        mAdapter = new SearchFileAdapter(mContext);
        mListView.setAdapter(mAdapter);

        mHistoryAdaper = new SearchHistoryFileAdapter(mContext);
        mHistoryListView.setAdapter(mHistoryAdaper);
    }

    private void initViews(View view) {
        mListView = (ListView) view.findViewById(R.id.search_result_list);
        mHistoryListView = (ListView) view.findViewById(R.id.search_history_list);
        mEmptyView = (TextView) view.findViewById(R.id.empty_view);
        mEmptyView.setVisibility(View.GONE);
    }


    private class MySearchListener implements LoadFileListener {

        @Override
        public void onLoaded(FileCategory category, ArrayList<OPFile> data, String query, boolean result) {
            refreshAdapter(data, query, result);
        }

    }

    public void refreshAdapter(ArrayList<OPFile> data, String query, boolean result) {
        mListView.setVisibility(View.VISIBLE);
        // With the empty view attached, the ListView shows the text only when the new results are
        // empty.
        mListView.setEmptyView(mEmptyView);
        mEmptyView.setVisibility(View.VISIBLE);
        mHistoryListView.setVisibility(View.GONE);
        mAdapter.refreshData(data, query);
    }

    public void startSearch(String keywords) {
        cancelSearch();
        // Each search gets a fresh loader bound to the current category.
        mSearchTask = new LoadBase(mContext, mCurrentType);
        mSearchTask.startLoad(new MySearchListener(), keywords, true);
    }

    private class FileItemClickListener implements OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Adapter adapter = parent.getAdapter();
            // The result list has no header or footer, so the position maps directly to an adapter
            // item.
            OPFile file = (OPFile) adapter.getItem(position);
            IntentsActionPolicy.openFile(mContext, file);
            // The path is recorded under the current category so it shows up in the history list
            // later.
            SharePreferenceUtil.addHistory(file.mPath, mContext, MediaCategories.getCategory(FileCategoryUtil.getTypeIndex(mCurrentType)));
        }
    }

    public void trySwitchHistory() {
        mHandler.removeCallbacks(mLoadHistoryRunnable);
        // Debounces history loads: calls at 0, 50 and 100 ms leave only the last post, so one load
        // starts at 250 ms.
        mHandler.postDelayed(mLoadHistoryRunnable, 150);
    }

    public void updateHistoryData(ArrayList<OPFile> datas) {
        // With no history, all three views are hidden, so no empty-result text appears before any
        // search runs.
        if (datas.size() > 0) {
            mListView.setVisibility(View.GONE);
            mHistoryListView.setVisibility(View.VISIBLE);
            mHistoryAdaper.refreshData(datas);
            mEmptyView.setVisibility(View.GONE);
        } else {
            mListView.setVisibility(View.GONE);
            mHistoryListView.setVisibility(View.GONE);
            mEmptyView.setVisibility(View.GONE);
        }
    }

    public void setType(FileCategory type) {
        mCurrentType = type;
    }

    /**
     * Static, holding the fragment only weakly, so a slow load does not keep a destroyed fragment
     * in memory.
     */
    private static class LoadHistoryFileTask extends AsyncTask<String, Void, ArrayList<OPFile>> {
        private final Context mContext;
        private final WeakReference<ClassificationSearchFragment> mReference;
        private final CancellationSignal mCancellationSignal;
        private final FileCategory mCurrentType;
        /**
         * Stored paths that no longer exist on disk, collected so they can be pruned from history.
         */
        private final ArrayList<String> mDeletePaths;

        public LoadHistoryFileTask(Context context, ClassificationSearchFragment fragment, FileCategory category) {
            mCancellationSignal = new CancellationSignal();
            mDeletePaths = new ArrayList<String>();
            mContext = context;
            mCurrentType = category;
            mReference = new WeakReference<ClassificationSearchFragment>(fragment);
        }

        public void cancelExcutor() {
            mCancellationSignal.cancel();
        }

        @Override
        protected ArrayList<OPFile> doInBackground(String... params) {
            ArrayList<OPFile> historyFiles = new ArrayList<OPFile>();
            // Only paths inside these storage roots are considered; others are skipped and are
            // neither shown nor pruned.
            List<OPRootInfo> rootInfos = RootCacheManager.getInstance().getRootsByAuthority("com.android.externalstorage.documents");
            List<String> paths = SharePreferenceUtil.getHistory(mContext, MediaCategories.getCategory(FileCategoryUtil.getTypeIndex(mCurrentType)));
            // The cancellation check comes before each path, so a cancelled task stops at the next
            // entry.
            for (String path : paths) {
                if (mCancellationSignal.isCanceled()) {
                    break;
                }
                if (MediaStorageUtil.inStorageRoots(rootInfos, path)) {
                    File file = new File(path);
                    if (file.exists()) {
                        if (file.isDirectory()) {
                            // lastModified is in milliseconds and is stored in seconds, e.g.
                            // 1,500,000 ms becomes 1500; directories start with size 0.
                            historyFiles.add(new OPDirectory(file.getAbsolutePath(), file.getName(), 0, file.lastModified() / 1000));
                        } else {
                            historyFiles.add(new OPFile(file.getAbsolutePath(), file.getName(), file.length(), file.lastModified() / 1000));
                        }
                    } else {
                        // Only missing paths under known roots are pruned.
                        mDeletePaths.add(path);
                    }
                }
            }

            // A second pass fills in sizes and formatted times, passing the signal so each step
            // can stop early.
            for (OPFile file : historyFiles) {
                if (mCancellationSignal.isCanceled()) {
                    break;
                }
                file.loadFileSize(mContext, mCancellationSignal);
                file.formatTime(mCancellationSignal);
            }

            // Pruning still runs after a cancellation, using the missing paths found up to that
            // point.
            if (mDeletePaths.size() > 0) {
                SharePreferenceUtil.removeHistory(mDeletePaths, mContext, MediaCategories.getCategory(FileCategoryUtil.getTypeIndex(mCurrentType)));
            }
            return historyFiles;
        }

        @Override
        protected void onPostExecute(ArrayList<OPFile> result) {
            // The fragment may already be collected; the result is then dropped.
            ClassificationSearchFragment fragment = mReference.get();
            if (fragment != null) {
                fragment.updateHistoryData(result);
            }
        }

    }

    private class HistoryFileItemClickListener implements OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            Adapter adapt = parent.getAdapter();

            OPFile file = (OPFile) adapt.getItem(position);

            // A null item is ignored, so nothing is opened or recorded.
            if (file != null) {
                IntentsActionPolicy.openFile(mContext, file);
                SharePreferenceUtil.addHistory(file.mPath, mContext, MediaCategories.getCategory(FileCategoryUtil.getTypeIndex(mCurrentType)));
                // Reloads the history so the list reflects the path just recorded.
                trySwitchHistory();
            }
        }
    }
}
