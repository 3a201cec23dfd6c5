/*
 * Shows either the stored search history or live search results for all file categories, switching
 * visibility between a history list, a result list, an empty view and a progress view. An empty
 * query schedules a background FileScanTask that rebuilds the history list, and a non-empty query
 * posts a debounced SearchFileTask whose callback feeds showSearchResults. A content observer on
 * the all-category media URI reposts onQueryChanged, so media changes rerun whichever path the
 * current query selects. Selection state is shared through the ModeController and the
 * FileSelectionSet singleton: a long press enters Editor mode, taps then toggle items, and
 * updateActionState pushes counts and select-all state to the ActionCallback. The adapters receive
 * selectionMode when they are built in onCreateView, so setDependencies has to run before the view
 * is created.
 */
package com.ixlalor.filemanager.search;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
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
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import com.ixlalor.filemanager.FilemanagerApplication;
import com.ixlalor.filemanager.HomePageActivity;
import com.ixlalor.filemanager.R;
import com.ixlalor.filemanager.item.FileItem;
import com.ixlalor.filemanager.item.FolderItem;
import com.ixlalor.filemanager.item.StorageVolume2;
import com.ixlalor.filemanager.monitor.ActionCallback;
import com.ixlalor.filemanager.monitor.ModeController;
import com.ixlalor.filemanager.selection.FileSelectionSet;
import com.ixlalor.filemanager.selection.LoadStateCache;
import com.ixlalor.filemanager.setting.SharePreferenceUtil;
import com.ixlalor.filemanager.task.CancelableBitmapTask;
import com.ixlalor.filemanager.task.LoadListener;
import com.ixlalor.filemanager.task.SearchFileTask;
import com.ixlalor.filemanager.task.UpdateSelectFilesTask;
import com.ixlalor.filemanager.util.FileOpener;
import com.ixlalor.filemanager.util.FragmentTracker;
import com.ixlalor.filemanager.util.Logger;
import com.ixlalor.filemanager.util.MediaCategories;
import com.ixlalor.filemanager.util.StorageUtil;
import com.ixlalor.filemanager.view.SpringListView;
import com.ixlalor.filemanager.view.SpringRelativeLayout;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;

public class AllSearchFragment extends Fragment {
    private Context context;
    private SpringListView resultList;
    private ListView historyList;
    private View emptyView;
    private View progressView;
    private SearchResultAdapter resultAdapter;
    private SearchHistoryAdapter historyAdapter;

    private ModeController selectionMode;
    /**
     * True when the current selection belongs to the history list; set only in applyItemChange,
     * and read by refreshList, updateAdapterMode, refreshCurrentAdapter and updateActionState to
     * pick an adapter.
     */
    private boolean showingHistory;
    private ActionCallback bottomBarController;

    /**
     * Running tasks are kept so cancelScan and cancelSearch can stop both the AsyncTask and its
     * cancellation signal; null when idle.
     */
    private FileScanTask scanTask;
    private SearchFileTask searchTask = null;

    private SearchCallbackHandler searchCallback = null;
    private ContentObserver contentObserver;
    private Refreshable pageListener = null;

    private final ResultItemClickListener resultItemClickListener = new ResultItemClickListener();
    private final HistoryItemClickListener historyItemClickListener = new HistoryItemClickListener();
    /**
     * All delayed runnables and observer callbacks run on this main-thread handler, so they can
     * touch views directly.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Posted by scheduleScan with a 150 ms delay; removing and reposting it collapses bursts into
     * one scan.
     */
    private final Runnable scanRunnable = () -> startScan();
    /**
     * Reads the query when it runs, not when posted, so fast typing searches only the final text
     * after the 500 ms delay set in onQueryChanged.
     */
    private final Runnable delayedSearchRunnable =
            () -> startSearch(((SearchActivity) getActivity()).getQuery(), true, true);
    /**
     * Posted by the content observer, so a media change re-evaluates the current query instead of
     * always rescanning history.
     */
    private Runnable delayedScanRunnable = () -> onQueryChanged();


    /**
     * Both overlay views start hidden; the spring layout is told which child gets the custom edge
     * effect before the factory is attached to the list.
     */
    private void bindViews(View rootView){
        resultList = (SpringListView) rootView.findViewById(R.id.search_result_list);
        historyList = (ListView) rootView.findViewById(R.id.search_history_list);
        emptyView = rootView.findViewById(R.id.empty_view);
        emptyView.setVisibility(View.GONE);
        progressView = rootView.findViewById(R.id.progress_view);
        progressView.setVisibility(View.GONE);

        SpringRelativeLayout springLayout = (SpringRelativeLayout) rootView.findViewById(
                R.id.spring_layout);
        springLayout.addSpringView(R.id.search_result_list);
        resultList.setEdgeEffectFactory(springLayout.createEdgeEffectFactory());

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
            resultList.setEdgeEffectColor(0x00FFFFFF);
        }
    }

    /**
     * Entered from a long press in Normal mode. The shared selection is cleared before the pressed
     * item is selected, so Editor mode starts with exactly one item, and the action bar is updated
     * last so it sees that single selection.
     */
    private void applyItemChange(FileItem fileItem, boolean isFromHistory) {
        showingHistory = isFromHistory;
        selectionMode.setMode(ModeController.Mode.Editor);
        FileSelectionSet.getInstance().clear();

        BaseAdapter adapterToUpdate = null;
        if(isFromHistory){
            historyAdapter.selectItem(fileItem);
            adapterToUpdate = historyAdapter;
        } else{
            resultAdapter.selectItem(fileItem);
            adapterToUpdate = resultAdapter;
        }

        adapterToUpdate.notifyDataSetChanged();
        updateActionState();
    }

    /**
     * Attaching emptyView to resultList lets the ListView show it only when the adapter is empty.
     * In Editor mode UpdateSelectFilesTask reconciles the selection with the new items first; if
     * nothing remains selected the fragment falls back to Normal mode, otherwise listeners are
     * notified of the reduced selection.
     */
    private void showSearchResults(ArrayList<FileItem> items, String query, boolean directExitSelectionMode){
        progressView.setVisibility(View.GONE);
        resultList.setVisibility(View.VISIBLE);
        emptyView.setVisibility(View.VISIBLE);
        resultList.setEmptyView(emptyView);
        historyList.setVisibility(View.GONE);
        if(selectionMode.getMode() == ModeController.Mode.Editor){
            // Leave selection mode when none of the selected files remain
            new UpdateSelectFilesTask(items, items1 -> {
                resultAdapter.setItems(items, query);
                if(FileSelectionSet.getInstance().getList().size() > 0){
                    updateActionState();
                    selectionMode.notifyListeners();
                } else{
                    selectionMode.setMode(ModeController.Mode.Normal);
                }
            }).execute(false);
        } else{
            resultAdapter.setItems(items, query);
        }
    }

    /**
     * One recyclerListener serves both lists, and each long-click listener is told which list it
     * belongs to so applyItemChange can set showingHistory.
     */
    private void setListeners(){
        resultList.setOnItemClickListener(resultItemClickListener);
        historyList.setOnItemClickListener(historyItemClickListener);
        resultList.setRecyclerListener(recyclerListener);
        historyList.setRecyclerListener(recyclerListener);
        resultList.setOnItemLongClickListener(
                new ItemLongClickListener(false));
        historyList.setOnItemLongClickListener(
                new ItemLongClickListener(true));
    }

    /**
     * cancel(true) stops the AsyncTask, so onPostExecute will not run, and cancelSignal sets the
     * CancellationSignal that doInBackground polls between items, ending its loops early.
     */
    private void cancelScan(){
        if(scanTask != null){
            scanTask.cancel(true);
            scanTask.cancelSignal();
            scanTask = null;
        }
    }

    /**
     * The progress view is hidden even when no task was running, so callers can use this to reset
     * the loading state.
     */
    private void cancelSearch(){
        if(searchTask != null){
            searchTask.cancel(true);
            searchTask.cancelSearch();
            searchTask = null;
        }

        progressView.setVisibility(View.GONE);
    }

    /**
     * searchCallback must exist before any startSearch call, since it is handed to each
     * SearchFileTask.
     */
    private void initAdapters(){
        searchCallback = new SearchCallbackHandler();
        historyAdapter = new SearchHistoryAdapter(context, selectionMode);
        historyList.setAdapter(historyAdapter);

        resultAdapter = new SearchResultAdapter(context, selectionMode);
        resultList.setAdapter(resultAdapter);
    }

    /**
     * An empty query shows history via a scan. Otherwise an earlier pending search is removed
     * before reposting, so typing "a", "ab", "abc" within 500 ms runs a single search for "abc".
     * Nothing happens when the host is not a SearchActivity.
     */
    private void onQueryChanged(){
        if(getActivity() instanceof SearchActivity){
            if(TextUtils.isEmpty(((SearchActivity) getActivity()).getQuery())){
                scheduleScan();
            } else{
                handler.removeCallbacks(delayedSearchRunnable);
                handler.postDelayed(delayedSearchRunnable, 500L);
            }
        }
    }

    /**
     * Passing true also reports changes to descendant URIs of the all-category URI.
     */
    private void registerObserver(){
        contentObserver = new FragmentChangeObserver(handler, this);
        context.getContentResolver().registerContentObserver(
                MediaCategories.getCategoryUri(MediaCategories.Category.All), true, contentObserver);
    }

    private void unregisterObserver(){
        if(contentObserver != null){
            context.getContentResolver().unregisterContentObserver(contentObserver);
        }
    }

    /**
     * Pending runnables would otherwise fire after the views are gone.
     */
    private void removeCallbacks(){
        handler.removeCallbacks(delayedScanRunnable);
        handler.removeCallbacks(scanRunnable);
        handler.removeCallbacks(delayedSearchRunnable);
    }

    /**
     * The footer is added as not selectable, so taps reach only its own click listener and not the
     * history item listener.
     */
    private void addHistoryFooter(){
        View footerView = LayoutInflater.from(context).inflate(
                R.layout.la_search_historylist_footer, null);
        historyList.addFooterView(footerView, null, false);
        footerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clearing history removes every stored entry, empties and hides the list, and if
                // Editor mode is active returns to Normal and drops the shared selection.
                Logger.logDebugIfEnabled("AllSearchFragment", "onClick, clear history");
                SharePreferenceUtil.removeHistory(SharePreferenceUtil.getHistory(context,
                        MediaCategories.Category.All), context, MediaCategories.Category.All);
                historyAdapter.setItems(new ArrayList<FileItem>());
                historyList.setVisibility(View.GONE);
                if(selectionMode.getMode() == ModeController.Mode.Editor){
                    selectionMode.setMode(ModeController.Mode.Normal);
                    refreshCurrentAdapter();
                    FileSelectionSet.getInstance().clear();
                }
            }
        });
    }

    /**
     * When a row scrolls off screen, any icon load still stored as a view tag is cancelled and the
     * tag cleared, so a late bitmap cannot land on the recycled row. Both the file icon and the
     * app icon view are checked, because rows may hold either.
     */
    private final AbsListView.RecyclerListener recyclerListener = new AbsListView.RecyclerListener(){

        @Override
        public void onMovedToScrapHeap(View view) {
            ImageView fileIconView = (ImageView) view.findViewById(
                    R.id.search_file_icon);
            if(fileIconView != null){
                Object tag = fileIconView.getTag();
                if(tag != null && (tag instanceof CancelableBitmapTask)){
                    ((CancelableBitmapTask) tag).cancelLoad();
                    fileIconView.setTag(null);
                }
            }

            fileIconView = (ImageView) view.findViewById(R.id.app_icon);
            if(fileIconView != null){
                Object tag = fileIconView.getTag();
                if(tag != null && (tag instanceof CancelableBitmapTask)){
                    ((CancelableBitmapTask) tag).cancelLoad();
                    fileIconView.setTag(null);
                }
            }
        }
    };

    /**
     * Any previous scan is cancelled first, so only the latest scan can deliver a history list.
     */
    private void startScan(){
        cancelScan();
        scanTask = new FileScanTask(context, this);
        scanTask.executeOnExecutor(FilemanagerApplication.defaultExecutor, new String[0]);
    }

    /**
     * Sends the selected-item count, then whether the adapter chosen by showingHistory has
     * everything selected.
     */
    private void updateActionState(){
        bottomBarController.onActionAt(resultAdapter.getSelectedItems().size());
        if(showingHistory ? historyAdapter.isAllSelected() : resultAdapter.isAllSelected()){
            bottomBarController.onToggle(true);
        } else{
            bottomBarController.onToggle(false);
        }
    }

    /**
     * Supplies the selection controller, the bottom-bar callback and the page listener used by
     * clicks and adapters.
     */
    public void setDependencies(ModeController modeController, ActionCallback callback,
                                Refreshable listener){
        selectionMode = modeController;
        bottomBarController = callback;
        pageListener = listener;
    }

    /**
     * Old results are cleared before the new task starts. With showProgress every list is hidden
     * behind the progress view until showSearchResults restores visibility.
     */
    public void startSearch(String query, boolean needWaiting, boolean showProgress){
        cancelSearch();
        if(resultAdapter != null){
            resultAdapter.clearItems();
        }

        searchTask = new SearchFileTask(context, searchCallback, query, needWaiting);
        searchTask.executeOnExecutor(FilemanagerApplication.defaultExecutor, new Void[0]);
        if(showProgress){
            progressView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
            resultList.setVisibility(View.GONE);
            historyList.setVisibility(View.GONE);
        }
    }

    /**
     * An empty list hides all three views, leaving a blank page rather than the empty view. In
     * Editor mode the selection is reconciled against the new items exactly as for search results.
     */
    public void showHistoryList(ArrayList<FileItem> items){
        if(items.size() > 0){
            resultList.setVisibility(View.GONE);
            emptyView.setVisibility(View.GONE);
            historyList.setVisibility(View.VISIBLE);
            if(selectionMode.getMode() == ModeController.Mode.Editor){
                new UpdateSelectFilesTask(items, items1 -> {
                    historyAdapter.setItems(items);
                    if(FileSelectionSet.getInstance().getList().size() > 0){
                        updateActionState();
                        selectionMode.notifyListeners();
                    } else{
                        selectionMode.setMode(ModeController.Mode.Normal);
                    }
                }).execute(false);
            } else{
                historyAdapter.setItems(items);
            }
        } else{
            resultList.setVisibility(View.GONE);
            historyList.setVisibility(View.GONE);
            emptyView.setVisibility(View.GONE);
        }
    }

    /**
     * Toggles select-all on the adapter that currently owns the selection, then refreshes the
     * action bar.
     */
    public void refreshList(){
        if(showingHistory){
            historyAdapter.toggleSelectAll();
        } else{
            resultAdapter.toggleSelectAll();
        }

        updateActionState();
    }

    /**
     * Cancels any running search so its results cannot replace the history that the scan will
     * show.
     */
    public void scheduleScan(){
        cancelSearch();
        handler.removeCallbacks(scanRunnable);
        handler.postDelayed(scanRunnable, 150L);
    }

    public void updateAdapterMode(){
        if(showingHistory){
            historyAdapter.removeSelected();
        } else{
            resultAdapter.removeSelected();
        }
    }

    /**
     * The activity is stored as the context used by adapters, tasks and the content resolver.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        context = activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The instance survives configuration changes, so fields persist while onCreateView
        // rebuilds views and adapters.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.la_main_search_fragment, null);
        bindViews(rootView);
        addHistoryFooter();
        initAdapters();
        setListeners();
        registerObserver();

        return rootView;
    }

    /**
     * The observer is unregistered first so no new posts arrive, then pending posts are removed,
     * then both tasks are cancelled.
     */
    @Override
    public void onDestroyView() {
        unregisterObserver();
        removeCallbacks();
        cancelSearch();
        cancelScan();
        super.onDestroyView();
        FragmentTracker.untrack(this);
    }

    /**
     * In Normal mode a folder opens HomePageActivity with its path and type 2, and a file opens
     * through FileOpener; either way the path is added to history and a rescan refreshes the list.
     * In Editor mode the tap toggles selection instead.
     */
    private class HistoryItemClickListener implements AdapterView.OnItemClickListener{

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            // The item comes from the adapter the AdapterView reports, which wraps the history
            // adapter because of the footer, so the position lines up.
            FileItem clickedItem = (FileItem) adapterView.getAdapter().getItem(position);
            if(selectionMode.getMode() != ModeController.Mode.Editor){
                if(clickedItem.isDirectory()){
                    pageListener.refresh();
                    Intent intent = new Intent(context, HomePageActivity.class);
                    intent.putExtra("file_path", clickedItem.path);
                    intent.putExtra("type", 2);
                    context.startActivity(intent);
                } else{
                    FileOpener.openFile(context, clickedItem);
                }

                SharePreferenceUtil.addHistory(clickedItem.path, context, MediaCategories.Category.All);
                scheduleScan();
            } else{
                historyAdapter.selectItem(clickedItem);
                historyAdapter.exitEditModeIfEmpty();
                historyAdapter.notifyDataSetChanged();
                updateActionState();
            }
        }
    }

    /**
     * Same open-or-select behaviour as the history list, but no rescan is scheduled because the
     * results list is not built from history.
     */
    private class ResultItemClickListener implements AdapterView.OnItemClickListener{
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            FileItem searchResult = (FileItem) adapterView.getAdapter().getItem(position);
            if(selectionMode.getMode() != ModeController.Mode.Editor){
                if(searchResult.isDirectory()){
                    pageListener.refresh();
                    Intent intent = new Intent(context, HomePageActivity.class);
                    intent.putExtra("file_path", searchResult.path);
                    intent.putExtra("type", 2);
                    context.startActivity(intent);
                } else{
                    FileOpener.openFile(context, searchResult);
                }

                SharePreferenceUtil.addHistory(searchResult.path, context,
                        MediaCategories.Category.All);
            } else{
                resultAdapter.selectItem(searchResult);
                resultAdapter.exitEditModeIfEmpty();
                resultAdapter.notifyDataSetChanged();
                updateActionState();
            }

        }
    }

    /**
     * Only acts in Normal mode; returning true consumes the event in every mode, so no click
     * follows a long press.
     */
    private class ItemLongClickListener implements AdapterView.OnItemLongClickListener {
        private final boolean fromHistory;

        ItemLongClickListener(boolean fromHistory){
            this.fromHistory = fromHistory;
        }

        @Override
        public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position,
                                       long id) {
            if(selectionMode.getMode() == ModeController.Mode.Normal){
                FileItem selectedItem = (FileItem) adapterView.getAdapter().getItem(position);
                applyItemChange(selectedItem, fromHistory);
            }
            return true;
        }
    }

    /**
     * Holds the fragment weakly so the registered observer does not keep it alive; each change
     * reposts the delayed runnable after 300 ms, so a burst of changes triggers one refresh.
     */
    private static class FragmentChangeObserver extends ContentObserver {
        WeakReference<AllSearchFragment> fragmentRef;

        public FragmentChangeObserver(Handler handler, AllSearchFragment fragment){
            super(handler);
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void onChange(boolean b) {
            AllSearchFragment fragment = fragmentRef.get();
            if(fragment != null){
                fragment.handler.removeCallbacks(fragment.delayedScanRunnable);
                fragment.handler.postDelayed(fragment.delayedScanRunnable, 300L);
            }
        }
    }

    /**
     * Static with a weak fragment reference so a running scan does not retain a destroyed
     * fragment.
     */
    private static class FileScanTask extends AsyncTask<String, Void, ArrayList<FileItem>> {
        private final Context context;
        private final WeakReference<AllSearchFragment> fragmentRef;
        private CancellationSignal cancellationSignal = new CancellationSignal();
        /**
         * Collects history paths that no longer exist so they can be removed in one call after the
         * loop.
         */
        private final ArrayList<String> skippedPaths = new ArrayList<>();

        public FileScanTask(Context context, AllSearchFragment fragment){
            this.context = context;
            this.fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        protected ArrayList<FileItem> doInBackground(String... strings) {
            ArrayList<FileItem> resultList = new ArrayList<>();
            File fileToStat;
            String historyPath;

            // Volumes are read from LoadStateCache under the external storage documents key;
            // history entries not on any of these volumes are skipped but stay in history.
            ArrayList<StorageVolume2> volumes = LoadStateCache.getInstance().getList(
                    "com.android.externalstorage.documents");
            // Iterates a copy of the stored history.
            ArrayList<String> historyList = new ArrayList<>(SharePreferenceUtil.getHistory(context
                    , MediaCategories.Category.All));
            for(Iterator<String> it = historyList.iterator(); it.hasNext();){
                if(cancellationSignal.isCanceled()){
                    break;
                }

                historyPath = it.next();
                if(!StorageUtil.matchesAnyVolume(volumes, historyPath)){
                    continue;
                }

                fileToStat = new File(historyPath);
                if(fileToStat.exists()){
                    // Folders are created with size 0; files take their length from disk.
                    resultList.add(fileToStat.isDirectory() ? new FolderItem(
                                fileToStat.getAbsolutePath(), fileToStat.getName(), 0x0,
                                fileToStat.lastModified()) : new FileItem(fileToStat.getAbsolutePath(),
                                fileToStat.getName(), fileToStat.length(), fileToStat.lastModified()));
                } else{
                    // Paths that no longer exist are dropped from the history
                    skippedPaths.add(historyPath);
                }
            }

            // A second pass loads details for each item; non-folders get the context-based load as
            // well as the plain one. Cancellation is checked before every item.
            for(Iterator<FileItem> itFile = resultList.iterator(); itFile.hasNext();){
                if(cancellationSignal.isCanceled()){
                    break;
                }

                FileItem nextFile = itFile.next();
                if(!(nextFile instanceof FolderItem)){
                    nextFile.loadDetails(context, cancellationSignal);
                }
                nextFile.loadDetails(cancellationSignal);
            }

            // After a cancelled scan only the missing paths found so far are removed.
            if(skippedPaths.size() > 0){
                SharePreferenceUtil.removeHistory(skippedPaths, context, 
                        MediaCategories.Category.All);
            }

            return resultList;
        }

        public void cancelSignal(){
            cancellationSignal.cancel();
        }

        @Override
        protected void onPostExecute(ArrayList<FileItem> result) {
            // Results are dropped if the fragment has already been collected.
            AllSearchFragment fragment = fragmentRef.get();
            if(fragment != null){
                fragment.showHistoryList(result);
            }
        }
    }

    /**
     * Forwards each finished search to showSearchResults.
     */
    private class SearchCallbackHandler implements LoadListener {
        @Override
        public void onLoadFinished(MediaCategories.Category category,
                                   ArrayList<FileItem> fileResultList, String query, boolean directExitSelectionMode) {
            showSearchResults(fileResultList, query, directExitSelectionMode);
        }
    }

    /**
     * Redraws whichever list owns the current selection, chosen by showingHistory.
     */
    public void refreshCurrentAdapter(){
        BaseAdapter adapterToUpdate = null;
        if(showingHistory){
            adapterToUpdate = historyAdapter;
        } else{
            adapterToUpdate = resultAdapter;
        }

        adapterToUpdate.notifyDataSetChanged();
    }
}
