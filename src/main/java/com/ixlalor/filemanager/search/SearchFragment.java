/*
 * Shows either stored search history or live results for a query within one media category scope.
 * An empty query schedules a background FileSearchTask that rebuilds history rows from saved
 * paths. A non-empty query starts a FileLoadManager whose SearchLoadListener passes the results to
 * showSearchResults. Media content changes are debounced on the main-thread handler and re-read
 * the query from the hosting SearchActivity. Selection lives in the shared FileSelectionSet, and
 * historyMode picks which adapter editing acts on. The adapters capture selectionMode when the
 * view is created, so setStateHandlers must run before that.
 */
package com.ixlalor.filemanager.search;

import android.app.Activity;
import android.content.Context;
import android.database.ContentObserver;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.ixlalor.filemanager.FilemanagerApplication;
import com.ixlalor.filemanager.R;
import com.ixlalor.filemanager.item.FileItem;
import com.ixlalor.filemanager.item.FolderItem;
import com.ixlalor.filemanager.item.StorageVolume2;
import com.ixlalor.filemanager.monitor.ActionCallback;
import com.ixlalor.filemanager.monitor.ModeController;
import com.ixlalor.filemanager.selection.FileSelectionSet;
import com.ixlalor.filemanager.selection.LoadStateCache;
import com.ixlalor.filemanager.setting.SharePreferenceUtil;
import com.ixlalor.filemanager.task.FileLoadManager;
import com.ixlalor.filemanager.task.LoadListener;
import com.ixlalor.filemanager.task.UpdateSelectFilesTask;
import com.ixlalor.filemanager.util.FileOpener;
import com.ixlalor.filemanager.util.FragmentTracker;
import com.ixlalor.filemanager.util.MediaCategories;
import com.ixlalor.filemanager.util.StorageUtil;
import com.ixlalor.filemanager.view.SpringListView;
import com.ixlalor.filemanager.view.SpringRelativeLayout;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class SearchFragment
        extends Fragment {

    /**
     * The hosting activity, stored in onAttach and used for the content resolver, the loaders, the
     * stored history and the adapters' inflaters.
     */
    private Context context;
    /**
     * Category that limits the searched files and decides which stored history list is read, added
     * to or cleared; set through setSearchScope.
     */
    private MediaCategories.Category searchScope;

    /**
     * Empty-result message; showSearchResults makes it the result list's empty view, and it is
     * hidden by hand everywhere else.
     */
    private View emptyView;

    /**
     * Spinner shown while a query search runs; stopSearch and showSearchResults hide it again.
     */
    private View progressView;

    private SpringListView resultList;

    private ListView historyList;

    private SearchResultAdapter resultAdapter;

    private SearchHistoryAdapter historyAdapter;

    private final ResultItemClickListener resultClickListener = new ResultItemClickListener();

    private final HistoryItemClickListener historyClickListener = new HistoryItemClickListener();

    /**
     * Shared mode controller; in Editor mode, taps toggle selection instead of opening files.
     */
    private ModeController selectionMode;

    private ContentObserver contentObserver;

    /**
     * Bound to the main looper, so every debounced runnable below runs on the UI thread and may
     * touch views.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Posted by scheduleSearch to load history 150 ms after the last request.
     */
    private final Runnable startSearchRunnable = this::startFileSearch;

    /**
     * Re-runs the query search with sorting and the progress view; the cast holds because
     * onQueryChanged posts it only when the activity is a SearchActivity.
     */
    private final Runnable delayedSearchRunnable = () -> startSearch(((SearchActivity) getActivity()).getQuery(), true, true);

    /**
     * Posted by SearchContentObserver 300 ms after the latest media change.
     */
    private final Runnable refreshRunnable = this::onQueryChanged;

    /**
     * Loader for the current query, or null when none is running; each startSearch cancels and
     * replaces it.
     */
    private FileLoadManager searchLoader;

    /**
     * Running history task, or null; startFileSearch keeps at most one of them alive.
     */
    private FileSearchTask fileSearchTask;

    /**
     * True when editing began on the history list, so select-all, removal and redraws go to
     * historyAdapter instead of resultAdapter.
     */
    private boolean historyMode;

    /**
     * Receives the selected count and the all-selected flag after each selection change.
     */
    private ActionCallback stateListener;

    /**
     * Looks up the views and hides the empty and progress views until a search decides what to
     * show.
     */
    private void initViews(View view) {
        this.resultList = view.findViewById(R.id.search_result_list);
        this.historyList = view.findViewById(R.id.search_history_list);
        this.emptyView = view.findViewById(R.id.empty_view);
        this.emptyView.setVisibility(View.GONE);
        this.progressView = view.findViewById(R.id.progress_view);
        this.progressView.setVisibility(View.GONE);
        SpringRelativeLayout springRelativeLayout = view.findViewById(R.id.spring_layout);
        // Registers the result list as a spring view and gives it the layout's edge effect
        // factory, so that layout handles its overscroll.
        springRelativeLayout.addSpringView(R.id.search_result_list);
        this.resultList.setEdgeEffectFactory(springRelativeLayout.createEdgeEffectFactory());
        // setEdgeEffectColor is only called on Android 10 and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            this.resultList.setEdgeEffectColor(0xFFFFFF);
        }
    }

    /**
     * Reached on a long press in Normal mode: it switches to Editor mode and makes the pressed row
     * the only selected item.
     */
    private void startEditing(FileItem item, boolean historyItem) {
        historyMode = historyItem;
        selectionMode.setMode(ModeController.Mode.Editor);
        // Clearing first matters because selectItem toggles: on an empty set the toggle adds the
        // item, so exactly one row ends up selected.
        FileSelectionSet.getInstance().clear();

        BaseAdapter adapter;
        if (historyItem) {
            historyAdapter.selectItem(item);
            adapter = historyAdapter;
        } else {
            resultAdapter.selectItem(item);
            adapter = resultAdapter;
        }
        // Redraws the rows so they show the new mode and the checked row, then reports a count of
        // 1 to stateListener.
        adapter.notifyDataSetChanged();
        updateSelectionState();
    }

    private void setListeners() {
        resultList.setOnItemClickListener(resultClickListener);
        historyList.setOnItemClickListener(historyClickListener);
        // Each long-click listener remembers which list it serves, so startEditing can set
        // historyMode.
        resultList.setOnItemLongClickListener(new ItemLongClickListener(false));
        historyList.setOnItemLongClickListener(new ItemLongClickListener(true));
    }

    private void cancelFileSearch() {
        if (this.fileSearchTask != null) {
            // cancel(true) makes AsyncTask skip onPostExecute, so stale history never reaches the
            // list; cancel() sets the signal that the background loops and loadDetails check.
            this.fileSearchTask.cancel(true);
            this.fileSearchTask.cancel();
            this.fileSearchTask = null;
        }
    }

    /**
     * Cancels only the query loader and hides the spinner; a pending or running history task is
     * left alone.
     */
    private void stopSearch() {
        if (this.searchLoader != null) {
            this.searchLoader.cancelAll();
            this.searchLoader = null;
        }
        this.progressView.setVisibility(View.GONE);
    }

    private void setupAdapters() {
        // Both adapters receive the selectionMode held at this moment; a later setStateHandlers
        // call does not reach them.
        resultAdapter = new SearchResultAdapter(context, selectionMode);
        resultList.setAdapter(resultAdapter);
        historyAdapter = new SearchHistoryAdapter(context, selectionMode);
        historyList.setAdapter(historyAdapter);
    }

    // Empty query shows the history list, otherwise the search is re-run after a short delay.
    private void onQueryChanged() {
        if (getActivity() instanceof SearchActivity) {
            String query = ((SearchActivity) getActivity()).getQuery();
            // Routing through scheduleSearch also stops any running query loader before history is
            // reloaded.
            if (TextUtils.isEmpty(query)) {
                scheduleSearch();
            } else {
                // Removing before posting turns a burst of changes into one search, run 500 ms
                // after the last change.
                handler.removeCallbacks(delayedSearchRunnable);
                handler.postDelayed(delayedSearchRunnable, 500L);
            }
        }
    }

    private void registerObserver() {
        this.contentObserver = new SearchContentObserver(handler, this);
        // notifyForDescendants is true, so a change to any URI under the All category fires the
        // observer.
        context.getContentResolver().registerContentObserver(
                MediaCategories.getCategoryUri(MediaCategories.Category.All), true, contentObserver);
    }

    /**
     * Drops every pending debounced runnable, so none of them fires after the views are gone.
     */
    private void removeCallbacks() {
        this.handler.removeCallbacks(this.refreshRunnable);
        this.handler.removeCallbacks(this.startSearchRunnable);
        this.handler.removeCallbacks(this.delayedSearchRunnable);
    }

    private void addHistoryFooter() {
        View footer = LayoutInflater.from(context).inflate(R.layout.la_search_historylist_footer, null);
        // Passing isSelectable false keeps the item click listeners from being called for the
        // footer.
        this.historyList.addFooterView(footer, null, false);

        footer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Removes every stored path for this scope, then empties and hides the list
                // without a reload.
                SharePreferenceUtil.removeHistory(
                        SharePreferenceUtil.getHistory(context, searchScope), context, searchScope);
                historyAdapter.setItems(new ArrayList<>());
                historyList.setVisibility(View.GONE);
            }
        });
    }

    private void startFileSearch() {
        // Any earlier history task is cancelled first; the empty argument array is passed because
        // doInBackground reads no arguments.
        cancelFileSearch();
        this.fileSearchTask = new FileSearchTask(context, this, searchScope);
        this.fileSearchTask.executeOnExecutor(FilemanagerApplication.defaultExecutor, new String[0]);
    }

    private void unregisterObserver() {
        if (this.contentObserver != null) {
            context.getContentResolver().unregisterContentObserver(contentObserver);
        }
    }

    private void updateSelectionState() {
        // resultAdapter.getSelectedItems reads the shared selection set, so the count is right in
        // history mode too.
        stateListener.onActionAt(resultAdapter.getSelectedItems().size());
        // Compares the set size with the active adapter's row count: for example, 3 selected of 3
        // history rows reports true, and 2 of 3 reports false.
        boolean checkedAll = historyMode ? historyAdapter.isAllSelected() : resultAdapter.isAllSelected();
        if (checkedAll) {
            stateListener.onToggle(true);
        } else {
            stateListener.onToggle(false);
        }
    }

    /**
     * Must be called before onCreateView, because the adapters and click listeners read these
     * fields without null checks.
     */
    public void setStateHandlers(ModeController modeController, ActionCallback changedListener) {
        this.selectionMode = modeController;
        this.stateListener = changedListener;
    }

    public void setSearchScope(MediaCategories.Category scope) {
        this.searchScope = scope;
    }

    /**
     * Replaces any earlier query search in the current scope; results arrive on SearchLoadListener
     * and go to showSearchResults.
     */
    public void startSearch(String query, boolean sortResults, boolean showProgress) {
        stopSearch();

        // Old rows are dropped at once so stale results do not show while loading; the adapter is
        // null until the view exists.
        if (resultAdapter != null) {
            resultAdapter.clearItems();
        }

        this.searchLoader = new FileLoadManager(context, this.searchScope);
        this.searchLoader.loadFilesWithMinTime(new SearchLoadListener(), query, true, sortResults);
        // With showProgress false, the visibility of the lists is left as it is until the results
        // arrive.
        if (showProgress) {
            this.progressView.setVisibility(View.VISIBLE);
            this.emptyView.setVisibility(View.GONE);
            this.resultList.setVisibility(View.GONE);
            this.historyList.setVisibility(View.GONE);
        }
    }

    /**
     * Displays the history rows built by FileSearchTask; an empty list hides both lists and the
     * empty view, so history never shows an empty message.
     */
    public void showHistoryResults(ArrayList<FileItem> items) {
        if (items.size() > 0) {
            this.resultList.setVisibility(View.GONE);
            this.historyList.setVisibility(View.VISIBLE);

            if (selectionMode.getMode() == ModeController.Mode.Editor) {
                // Keep the current selection in step with the new list before showing it.
                new UpdateSelectFilesTask(items, done -> {
                    // The rows are swapped in only after UpdateSelectFilesTask completes. If the
                    // selection is empty by then, Editor mode is left; otherwise the counters and
                    // mode listeners are refreshed.
                    this.historyAdapter.setItems(items);
                    this.emptyView.setVisibility(View.GONE);

                    if (FileSelectionSet.getInstance().getList().size() <= 0) {
                        selectionMode.setMode(ModeController.Mode.Normal);
                    } else {
                        updateSelectionState();
                        selectionMode.notifyListeners();
                    }
                }).execute(false);
                // Returns early because the callback above hides the empty view itself.
                return;
            } else {
                this.historyAdapter.setItems(items);
            }
        } else {
            this.resultList.setVisibility(View.GONE);
            this.historyList.setVisibility(View.GONE);
        }

        this.emptyView.setVisibility(View.GONE);
    }

    /**
     * Hides the spinner and the history list and shows the result list, which from now on shows
     * emptyView by itself whenever the adapter has no rows.
     */
    public void showSearchResults(ArrayList<FileItem> items, String query, boolean fromCache) {
        this.progressView.setVisibility(View.GONE);
        this.resultList.setVisibility(View.VISIBLE);
        this.resultList.setEmptyView(this.emptyView);
        this.emptyView.setVisibility(View.VISIBLE);
        this.historyList.setVisibility(View.GONE);

        if (selectionMode.getMode() == ModeController.Mode.Editor) {
            // As in showHistoryResults, the rows change only after the selection is updated, and
            // an empty selection leaves Editor mode.
            new UpdateSelectFilesTask(items, done -> {
                this.resultAdapter.setItems(items, query);
                if (FileSelectionSet.getInstance().getList().size() <= 0) {
                    selectionMode.setMode(ModeController.Mode.Normal);
                } else {
                    updateSelectionState();
                    selectionMode.notifyListeners();
                }
            }).execute(false);
        } else {
            this.resultAdapter.setItems(items, query);
        }
    }

    /**
     * Selects every row of the active list, or clears the selection when all rows are already
     * selected, then reports the new state.
     */
    public void toggleSelectAll() {
        if (this.historyMode) {
            this.historyAdapter.toggleSelectAll();
        } else {
            this.resultAdapter.toggleSelectAll();
        }
        updateSelectionState();
    }

    /**
     * Stops the query loader and moves the history load 150 ms ahead; several calls within that
     * window start one FileSearchTask.
     */
    public void scheduleSearch() {
        stopSearch();

        handler.removeCallbacks(startSearchRunnable);
        handler.postDelayed(startSearchRunnable, 150L);
    }

    /**
     * Only the active adapter's in-memory list changes here; stored history and the files
     * themselves are not touched.
     */
    public void removeSelectedItems() {
        if (historyMode) {
            historyAdapter.removeSelected();
        } else {
            resultAdapter.removeSelected();
        }
    }

    public void notifyAdapterChanged() {
        (this.historyMode ? this.historyAdapter : this.resultAdapter).notifyDataSetChanged();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.context = activity;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        // Keeps this instance across configuration changes, and with it searchScope, selectionMode
        // and stateListener; only the views are rebuilt.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        View fragView = inflater.inflate(R.layout.la_search_fragment, null);
        // The views must exist before the footer is added, and the footer is added before
        // setAdapter, as ListView required before Android 4.4.
        initViews(fragView);
        addHistoryFooter();
        setupAdapters();
        setListeners();
        registerObserver();
        return fragView;
    }

    @Override
    public void onDestroyView() {
        // The observer and pending runnables go first so no new search starts; then the loader and
        // the history task are cancelled so no result reaches the discarded views.
        unregisterObserver();
        removeCallbacks();
        this.stopSearch();
        cancelFileSearch();

        super.onDestroyView();
        FragmentTracker.untrack(this);
    }


    /**
     * Static and holding the fragment weakly, so the registered observer does not keep a discarded
     * fragment alive; changes are merged into one refresh 300 ms after the last one.
     */
    private static class SearchContentObserver
            extends ContentObserver {
        WeakReference<SearchFragment> fragmentRef;

        public SearchContentObserver(Handler handler, SearchFragment fragment) {
            super(handler);
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void onChange(boolean self) {
            SearchFragment fragment = fragmentRef.get();
            if (fragment != null) {
                fragment.handler.removeCallbacks(fragment.refreshRunnable);
                fragment.handler.postDelayed(fragment.refreshRunnable, 300L);
            }
        }
    }

    /**
     * Forwards every finished query load to showSearchResults.
     */
    private class SearchLoadListener
            implements LoadListener {
        @Override
        public void onLoadFinished(MediaCategories.Category category, ArrayList<FileItem> items, String query, boolean fromCache) {
            showSearchResults(items, query, fromCache);
        }
    }

    /**
     * Rebuilds the history rows off the main thread and hands them, in onPostExecute, to the
     * fragment if it is still reachable.
     */
    private static class FileSearchTask
            extends AsyncTask<String, Void, ArrayList<FileItem>> {
        private final CancellationSignal cancellationSignal = new CancellationSignal();

        /**
         * Collects paths whose files no longer exist, so they can be removed from storage in one
         * call after the scan.
         */
        private final ArrayList<String> missingHistory = new ArrayList<>();

        private final Context context;

        private final MediaCategories.Category targetCategory;

        private final WeakReference<SearchFragment> fragmentRef;

        public FileSearchTask(Context context, SearchFragment fragment, MediaCategories.Category targetCategory) {

            this.context = context;
            this.targetCategory = targetCategory;
            this.fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        protected ArrayList<FileItem> doInBackground(String... args) {
            ArrayList<FileItem> items = new ArrayList<>();
            // Volumes cached under the external storage documents authority; history paths that
            // match none of them are skipped but stay in storage.
            ArrayList<StorageVolume2> volumeList = LoadStateCache.getInstance().getList("com.android.externalstorage.documents");
            for (String historyItem : SharePreferenceUtil.getHistory(this.context, this.targetCategory)) {
                // Cancelling stops the scan early; paths already found missing are still removed
                // below.
                if (cancellationSignal.isCanceled()) {
                    break;
                }

                if (StorageUtil.matchesAnyVolume(volumeList, historyItem)) {
                    File file = new File(historyItem);
                    if (file.exists()) {
                        // Folders get size 0 and files their length in bytes; both get the file's
                        // last-modified time.
                        FileItem item = file.isDirectory()
                                ? new FolderItem(file.getAbsolutePath(), file.getName(), 0, file.lastModified())
                                : new FileItem(file.getAbsolutePath(), file.getName(), file.length(), file.lastModified());
                        items.add(item);
                    } else {
                        this.missingHistory.add(historyItem);
                    }
                }
            }

            // A second pass loads the details, stops on cancel and passes the signal into
            // loadDetails.
            for (FileItem item : items) {
                if (cancellationSignal.isCanceled()) {
                    break;
                }
                item.loadDetails(this.context, cancellationSignal);
            }

            // History entries whose files no longer exist are dropped from the stored history.
            if (this.missingHistory.size() > 0) {
                SharePreferenceUtil.removeHistory(this.missingHistory, this.context, this.targetCategory);
            }
            return items;
        }

        public void cancel() {
            this.cancellationSignal.cancel();
        }

        @Override
        protected void onPostExecute(ArrayList<FileItem> itemList) {
            SearchFragment fragment = this.fragmentRef.get();
            if (fragment != null) {
                fragment.showHistoryResults(itemList);
            }
        }
    }

    private class ResultItemClickListener
            implements ListView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            FileItem item = (FileItem) adapterView.getAdapter().getItem(position);
            // In Normal mode, opens the file and records its path in the scope's history. In
            // Editor mode, toggles the row and leaves Editor mode once the selection is empty.
            if (selectionMode.getMode() != ModeController.Mode.Editor) {
                FileOpener.openFile(context, item);
                SharePreferenceUtil.addHistory(item.path, context, searchScope);
            } else {
                resultAdapter.selectItem(item);
                resultAdapter.exitEditModeIfEmpty();
                resultAdapter.notifyDataSetChanged();
                updateSelectionState();
            }
        }
    }

    private class HistoryItemClickListener
            implements ListView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            FileItem item = (FileItem) adapterView.getAdapter().getItem(position);
            if (selectionMode.getMode() != ModeController.Mode.Editor) {
                FileOpener.openFile(context, item);
                SharePreferenceUtil.addHistory(item.path, context, searchScope);
                // Reloads history after opening, so the list includes the path just added.
                scheduleSearch();
            } else if (item != null) {
                historyAdapter.selectItem(item);
                historyAdapter.exitEditModeIfEmpty();
                historyAdapter.notifyDataSetChanged();
                updateSelectionState();
            }
        }
    }

    private class ItemLongClickListener
            implements ListView.OnItemLongClickListener {
        private final boolean historyItem;

        ItemLongClickListener(boolean historyItem) {
            this.historyItem = historyItem;
        }

        @Override
        public boolean onItemLongClick(AdapterView<?> view, View rowView, int pos, long id) {
            // Only a long press in Normal mode starts editing; in Editor mode it does nothing.
            if (selectionMode.getMode() == ModeController.Mode.Normal) {
                FileItem item = (FileItem) view.getAdapter().getItem(pos);
                startEditing(item, this.historyItem);
            }
            // Returning true consumes the long press, so no item click follows it.
            return true;
        }
    }
}
