/*
 * Shows safe-box items and filters them by file name. onCreateView starts a LoadTask that lists
 * safe items for searchQuery, expands each folder entry into its direct child files and fills
 * allItems; when it finishes it sets loaded and runs any search queued meanwhile. search builds a
 * SearchTask that keeps the allItems entries whose file name contains the query and hands them to
 * the adapter, or parks it through pendingSearch until loading ends. Taps open files in Normal
 * mode or toggle selection in Editor mode, a long press enters Editor mode, and selection changes
 * go to the listener set in setListeners.
 */
package com.ixlalor.filemanager.safebox;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.ixlalor.filemanager.FilemanagerApplication;
import com.ixlalor.filemanager.R;
import com.ixlalor.filemanager.item.FileItem;
import com.ixlalor.filemanager.monitor.ModeController;
import com.ixlalor.filemanager.monitor.ModeController.Mode;
import com.ixlalor.filemanager.safebox.database.SafeBoxEntry;
import com.ixlalor.filemanager.safebox.database.SafeBoxEntry2;
import com.ixlalor.filemanager.safebox.storage.StorageLocations;
import com.ixlalor.filemanager.selection.FileSelectionSet;
import com.ixlalor.filemanager.task.CancelableBitmapTask;
import com.ixlalor.filemanager.util.FileOpener;
import com.ixlalor.filemanager.util.FileThumbnails;
import com.ixlalor.filemanager.util.FragmentTracker;
import com.ixlalor.filemanager.util.Logger;
import com.ixlalor.filemanager.util.MediaCategories;
import com.ixlalor.filemanager.util.SortOrder;
import com.ixlalor.filemanager.util.TermsGuard;
import com.ixlalor.filemanager.view.SpringListView;
import com.ixlalor.filemanager.view.SpringRelativeLayout;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

public class SafeBoxSearchFragment extends Fragment {

    /**
     * finished is false for progress updates and true for the final list; SearchTask passes null
     * as the category in both cases.
     */
    public interface SearchListener {
        void onSearchResult(MediaCategories.Category category, ArrayList<SafeItemEntry> arrayList, String query, boolean finished);
    }

    private class EmptySearchListener implements SearchListener {
        private EmptySearchListener() {
        }

        @Override
        public void onSearchResult(MediaCategories.Category category, ArrayList<SafeItemEntry> arrayList, String query, boolean finished) {
        }
    }

    private class ItemClickListener implements AdapterView.OnItemClickListener {
        private ItemClickListener() {
        }

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            SafeItemEntry entry = (SafeItemEntry) adapterView.getAdapter().getItem(position);
            // Outside Editor mode a tap opens the entry only if it is a file (itemType 1). In
            // Editor mode it toggles the entry, drops back to Normal mode if nothing stays
            // selected, redraws and reports the new selection.
            if (fileMode.getMode() != Mode.Editor) {
                FileItem fileItem;
                if (entry.itemType == 1) {
                    fileItem = entry.fileItem;
                    // The moving state is raised before the file opens; for APKs it is lowered
                    // again below only when install permission is already granted.
                    if (actionListener != null) {
                        actionListener.onMovingChanged(true);
                    }
                    FileOpener.openFileSafely(getActivity(), fileItem);
                    if (FileThumbnails.isApk(fileItem.mimeType)) {
                        boolean haveInstallPermission = getContext().getPackageManager().canRequestPackageInstalls();
                        Logger.logInfo("Safe file item click" + ", haveInstallPermission=" + haveInstallPermission);
                        // The double negation reads as: permission granted and a listener present.
                        if (!(!haveInstallPermission || actionListener == null)) {
                            actionListener.onMovingChanged(false);
                        }
                    }
                }
                return;
            }
            adapter.selectItem(entry);
            adapter.updateModeAfterSelection();
            adapter.notifyDataSetChanged();
            updateSelectionState();
        }
    }

    private class ItemLongClickListener implements AdapterView.OnItemLongClickListener {
        private final boolean animate;

        ItemLongClickListener(boolean animate) {
            this.animate = animate;
        }

        @Override
        public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
            // Selection starts only from Normal mode; the event is consumed (true) in every mode,
            // so a long press is never also delivered as a tap.
            if (fileMode.getMode() == Mode.Normal) {
                enterSelectionMode((SafeItemEntry) adapterView.getAdapter().getItem(position), this.animate);
            }
            return true;
        }
    }

    /**
     * Reaches the fragment through a WeakReference and skips the listing when it is gone, in which
     * case allItems is returned as it was.
     */
    private class LoadTask extends AsyncTask<Void, ArrayList<SafeItemEntry>, ArrayList<SafeItemEntry>> {
        private final CancellationSignal cancellationSignal = new CancellationSignal();
        private final WeakReference<SafeBoxSearchFragment> fragmentRef;

        public LoadTask(SafeBoxSearchFragment fragment, boolean forceReload) {
            this.fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        protected ArrayList<SafeItemEntry> doInBackground(Void... voids) {
            ArrayList<SafeItemEntry> filterOuts;
            SafeBoxSearchFragment fragment = this.fragmentRef.get();
            if (fragment != null) {
                // Marks the data as not ready, so a search started meanwhile is queued instead of
                // run on a half-filled list.
                fragment.loaded = false;
                filterOuts = SafeFolderUtils.listSafeItems(fragment.getSearchQuery(),
                        SortOrder.NAME_ASC);
                // allItems is reused rather than replaced, so its contents are rebuilt in place.
                if (allItems == null) {
                    allItems = new ArrayList<>();
                } else {
                    allItems.clear();
                }
                if (filterOuts != null && filterOuts.size() > 0) {
                    String safeFileDirectory = StorageLocations.getCurrent().getSafeFilesDirectory(fragment.context);
                    Iterator it = filterOuts.iterator();
                    while (true) {
                        SafeItemEntry entry;
                        if (!it.hasNext()) {
                            break;
                        }
                        entry = (SafeItemEntry) it.next();
                        // Folders are expanded into their contained files
                        if (entry.itemType == 2) {
                            // Only one level is expanded: every child of the folder's directory
                            // under the safe files directory becomes a new itemType 1 entry,
                            // subdirectories included, in listFiles order. A null folder skips the
                            // entry, and a missing path, non-directory or unreadable listing adds
                            // nothing. Example: folder entry A with children x and y, then file
                            // entry z, gives allItems [x, y, z], with A itself left out.
                            SafeBoxEntry2 folder = entry.folder;
                            if (folder != null) {
                                File file = new File(safeFileDirectory, folder.name);
                                if (file.isDirectory()) {
                                    File[] subFiles = file.listFiles();
                                    if (subFiles != null) {
                                        if (subFiles.length > 0) {
                                            for (int i = 0; i < subFiles.length; i++) {
                                                entry = new SafeItemEntry();
                                                entry.fileItem = FileItem.fromFile(subFiles[i]);
                                                entry.itemType = 1;
                                                allItems.add(entry);
                                            }
                                        }
                                    }
                                }
                            } else {
                                continue;
                            }
                        } else {
                            // Non-folder entries are kept as they are.
                            allItems.add(entry);
                        }
                    }
                }
            }
            return allItems;
        }

        @Override
        protected void onPostExecute(ArrayList<SafeItemEntry>  files) {
            SafeBoxSearchFragment safeBoxSearchFragment = this.fragmentRef.get();
            if (safeBoxSearchFragment != null) {
                // Runs on the main thread; sets loaded and starts the search that search() stored
                // while loading, if any, then clears the flag.
                safeBoxSearchFragment.loaded = true;
                if (safeBoxSearchFragment.pendingSearch) {
                    if (safeBoxSearchFragment.searchTask != null) {
                        safeBoxSearchFragment.searchTask.executeOnExecutor(FilemanagerApplication.defaultExecutor, new Void[0]);
                    }
                    safeBoxSearchFragment.pendingSearch = false;
                }
            }
        }

        @Override
        protected void onProgressUpdate(ArrayList<SafeItemEntry>... arrayListArr) {
            SafeBoxSearchFragment safeBoxSearchFragment = this.fragmentRef.get();
        }

        public void cancelTask() {
            cancel(true);
            this.cancellationSignal.cancel();
        }
    }

    /**
     * Filters the already loaded allItems in memory; storage is not read again.
     */
    private class SearchTask extends AsyncTask<Void, ArrayList<SafeItemEntry>, ArrayList<SafeItemEntry>> {
        private final CancellationSignal cancellationSignal = new CancellationSignal();
        private final SearchListener listener;
        private final String query;
        private final boolean waitForDelay;

        public SearchTask(Context context, SearchListener searchListener, String query, boolean waitForDelay) {
            this.listener = searchListener;
            this.query = query;
            this.waitForDelay = waitForDelay;
        }

        @Override
        protected ArrayList<SafeItemEntry> doInBackground(Void... voids) {
            // An empty query yields null, which onPostExecute passes to the adapter, emptying the
            // list.
            if (TextUtils.isEmpty(query)) {
                return null;
            }
            long start = SystemClock.elapsedRealtime();
            ArrayList<SafeItemEntry> items = new ArrayList<>();
            Logger.logInfo("SearchSafeBoxFileTask: " + query);
            if (allItems != null) {
                if (allItems.size() > 0) {
                    for (SafeItemEntry entry : allItems) {
                        // Case-sensitive substring test on the last path segment: query "doc"
                        // matches /x/mydoc.txt but not /x/Doc.pdf.
                        if (new File(entry.fileItem.path).getName().contains(query)) {
                            items.add(entry);
                        }
                    }
                }
            }
            if (waitForDelay) {
                TermsGuard.waitMinimumDelay(start);
            }
            Logger.logInfo("OPFILE" + items.size());
            return items;
        }

        public void cancelSignal() {
            this.cancellationSignal.cancel();
        }

        @Override
        protected void onPostExecute(ArrayList<SafeItemEntry> arrayList) {
            if (this.listener != null) {
                this.listener.onSearchResult(null, arrayList, this.query, true);
            }
            Logger.logInfo("SearchListener: query");
            showSearchResults(arrayList, this.query, true);
        }

        @Override
        protected void onProgressUpdate(ArrayList<SafeItemEntry>... arrayListArr) {
            if (this.listener != null) {
                this.listener.onSearchResult(null, arrayListArr[0], this.query, false);
            }
            Logger.logInfo("SearchListener: query");
        }
    }

    private Context context;
    private SafeBoxFileAdapter adapter;
    private List<FileItem> previousItems;
    /**
     * Loaded, folder-expanded entries that SearchTask filters; each LoadTask rebuilds it.
     */
    private ArrayList<SafeItemEntry> allItems;
    private SearchTask searchTask = null;
    private LoadTask loadTask = null;
    private EmptySearchListener searchListener = null;
    private final ItemClickListener itemClickListener = new ItemClickListener();
    private SpringListView listView;
    private View emptyView;
    private View progressView;
    /**
     * Bound to the looper of the thread that constructs the fragment; the debounced reload runs
     * there.
     */
    private final Handler handler = new Handler(Looper.myLooper());
    private List<SafeBoxEntry> safeFiles;
    private ModeController fileMode;
    private SafeBoxSearchActivity.SearchListener stateListener;
    private SafeBoxSearchActivity.MovingStateListener actionListener;
    private String searchQuery = "";
    /**
     * True when a search was requested before loading finished; LoadTask.onPostExecute runs that
     * search and clears the flag.
     */
    private boolean pendingSearch;
    /**
     * Gates search(): false from construction and while a LoadTask is in its background step, true
     * once a load completes.
     */
    private boolean loaded = false;

    private void bindViews(View fragmentView) {
        this.listView = (SpringListView) fragmentView.findViewById(R.id.search_result_list);
        this.emptyView = fragmentView.findViewById(R.id.empty_view);
        // Empty and progress views start hidden; search and showSearchResults decide later when
        // they appear. The list is registered with the spring layout and takes its edge effects
        // from the layout's factory.
        this.emptyView.setVisibility(View.GONE);
        this.progressView = fragmentView.findViewById(R.id.progress_view);
        this.progressView.setVisibility(View.GONE);
        SpringRelativeLayout springLayout = (SpringRelativeLayout) fragmentView.findViewById(R.id.spring_layout);
        springLayout.addSpringView(R.id.search_result_list);
        this.listView.setEdgeEffectFactory(springLayout.createEdgeEffectFactory());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            this.listView.setEdgeEffectColor(0xFFFFFF);
        }
    }

    /**
     * Clears both the global FileSelectionSet and the adapter selection before selecting the
     * pressed entry, so Editor mode starts with exactly that one item selected.
     */
    private void enterSelectionMode(SafeItemEntry focused, boolean animate) {
        this.fileMode.setMode(Mode.Editor);
        FileSelectionSet.getInstance().clear();
        this.adapter.clearSelection();
        this.adapter.selectItem(focused);
        this.adapter.notifyDataSetChanged();
        updateSelectionState();
    }

    /**
     * A null or empty result gives the adapter a fresh empty list and shows the empty view.
     * setItems clears any selection, and the mode returns to Normal in either case.
     */
    private void showItems(ArrayList<SafeItemEntry> files) {
        if (files == null || files.isEmpty()) {
            this.adapter.setItems(new ArrayList<SafeItemEntry>());
            this.emptyView.setVisibility(View.VISIBLE);
        } else {
            this.emptyView.setVisibility(View.GONE);
            this.adapter.setItems(files);
        }
        this.fileMode.setMode(Mode.Normal);
    }

    /**
     * The empty view is made visible and then handed to setEmptyView, after which the ListView
     * itself shows either it or the list depending on whether the adapter has rows.
     */
    private void showSearchResults(ArrayList<SafeItemEntry> results, String query, boolean finished) {
        this.progressView.setVisibility(View.GONE);
        this.listView.setVisibility(View.VISIBLE);
        this.emptyView.setVisibility(View.VISIBLE);
        this.listView.setEmptyView(this.emptyView);
        this.adapter.setSearchResults(results, query);
    }

    /**
     * Each call cancels the previous load and installs a new adapter, so current rows and
     * selection are dropped until results arrive. The adapter is built with fileMode, so
     * setListeners must have run first.
     */
    private void loadData(boolean forceReload) {
        cancelLoad();
        this.loadTask = new LoadTask(this, forceReload);
        this.loadTask.executeOnExecutor(FilemanagerApplication.defaultExecutor, new Void[0]);
        this.adapter = new SafeBoxFileAdapter(this.context, this.fileMode);
        this.listView.setAdapter(this.adapter);

    }

    /**
     * Click handling and updateSelectionState dereference these; stateListener is used with no
     * null check, so it must be set before the user can select.
     */
    public void setListeners(ModeController modeController, SafeBoxSearchActivity.SearchListener selectionCallback, SafeBoxSearchActivity.MovingStateListener fileOpenCallback) {
        this.fileMode = modeController;
        this.stateListener = selectionCallback;
        this.actionListener = fileOpenCallback;
    }

    private void bindListeners() {
        this.listView.setOnItemClickListener(this.itemClickListener);
        this.listView.setRecyclerListener(this.recyclerListener);
        this.listView.setOnItemLongClickListener(new ItemLongClickListener(false));
    }

    /**
     * Cancels with interruption; the reference is dropped either way, so the next loadData starts
     * fresh.
     */
    private void cancelLoad() {
        if (this.loadTask != null) {
            this.loadTask.cancelTask();
        }
        this.loadTask = null;
    }

    /**
     * Progress is hidden even when no task was running.
     */
    private void cancelSearch() {
        if (this.searchTask != null) {
            this.searchTask.cancel(true);
            this.searchTask.cancelSignal();
            this.searchTask = null;
        }
        this.progressView.setVisibility(View.GONE);
    }

    /**
     * Any earlier search is cancelled first, so only the newest task can run or wait. While
     * loading is still going, the task is stored and started later by LoadTask.onPostExecute, and
     * a second call before then replaces it. With showProgress, the list and empty view stay
     * hidden until showSearchResults restores them.
     */
    public void search(String key, boolean waitForDelay, boolean showProgress) {
        cancelSearch();
        this.searchTask = new SearchTask(this.context, this.searchListener, key, waitForDelay);

        // The search waits until the item list has been loaded
        if (this.loaded) {
            this.searchTask.executeOnExecutor(FilemanagerApplication.defaultExecutor, new Void[0]);
            this.pendingSearch = false;
        } else {
            this.pendingSearch = true;
        }
        if (!showProgress) {
            return;
        }

        this.progressView.setVisibility(View.VISIBLE);
        this.emptyView.setVisibility(View.GONE);
        this.listView.setVisibility(View.GONE);
    }

    /**
     * Linear scan matching each fileId against the entry's mediaId; false when safeFiles is null
     * or empty.
     */
    public boolean isSafeFile(SafeItemEntry entry) {
        if (this.safeFiles == null || this.safeFiles.size() <= 0) {
            return false;
        }
        for (SafeBoxEntry safeFileEnti : this.safeFiles) {
            if (safeFileEnti.fileId == entry.fileItem.mediaId) {
                return true;
            }
        }
        return false;
    }

    public SafeBoxSearchFragment() {
        this.previousItems = new ArrayList<>();
        this.loaded = false;
    }


    /**
     * Reports the change, then the selected count, then whether all rows are selected, in that
     * order.
     */
    private void updateSelectionState() {
        this.stateListener.onAction();
        this.stateListener.onActionAt(this.adapter.getSelectedItems().size());
        this.stateListener.onToggle(this.adapter.isAllSelected());
    }

    /**
     * Records the current items in previousItems, stores the query that the next LoadTask lists
     * with, and shows the listSafeItems result with no sort order, synchronously on the calling
     * thread. allItems is not refreshed here, so search keeps filtering the last load until a
     * reload runs.
     */
    public void setSearchQuery(String query) {
        if (this.allItems != null && this.allItems.size() > 0) {
            for (SafeItemEntry entry : this.allItems) {
                this.previousItems.add(entry.fileItem);
            }
        }
        this.searchQuery = query;
        ArrayList<SafeItemEntry> contextItem = SafeFolderUtils.listSafeItems(query, null);
        showItems(contextItem);
        this.stateListener.onQueryChanged(query);
    }

    /**
     * Copies the live selection into a new list; the order follows HashSet iteration and is not
     * stable.
     */
    public ArrayList<SafeItemEntry> getSelectedItems() {
        HashSet<SafeItemEntry> selectedItems = this.adapter.getSelectedItems();
        ArrayList<SafeItemEntry> result = new ArrayList<>();
        Iterator it = selectedItems.iterator();
        while (it.hasNext()) {
            result.add((SafeItemEntry) it.next());
        }
        return result;
    }

    public String getSearchQuery() {
        return this.searchQuery;
    }

    private final Runnable reloadRunnable = new Runnable() {
        @Override
        public void run() {
            SafeBoxSearchFragment.this.loadData(true);
        }
    };

    /**
     * Debounces reloads: each call drops a pending one and restarts the 300 ms wait, so calls at 0
     * and 200 ms produce a single loadData(true) at about 500 ms.
     */
    public void scheduleReload() {
        this.handler.removeCallbacks(this.reloadRunnable);
        this.handler.postDelayed(this.reloadRunnable, 300);
    }

    /**
     * The global set is cleared first because toggle flips membership; starting from empty makes
     * each toggle an add. Only file entries (itemType 1) are exported.
     */
    public void exportSelected() {
        FileSelectionSet fileSelectionSet = FileSelectionSet.getInstance();
        fileSelectionSet.clear();
        Iterator it = getSelectedItems().iterator();
        while (it.hasNext()) {
            SafeItemEntry entry = (SafeItemEntry) it.next();
            if (entry.itemType == 1) {
                fileSelectionSet.toggle(entry.fileItem);
            }
        }
    }

    /**
     * Cancels any running or queued search and empties the adapter list.
     */
    public void clearSearch() {
        cancelSearch();
        this.adapter.setSearchResults(null, "");
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Used for building adapters and tasks; since the instance is retained, it is replaced on
        // each attach.
        this.context = activity;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this instance, and with it allItems and loaded, across configuration changes;
        // views are rebuilt and data reloaded in onCreateView.
        setRetainInstance(true);
    }

    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater layoutInflater, @Nullable ViewGroup viewGroup, @Nullable Bundle bundle) {
        // Views are bound before loadData, which needs listView, and listeners are attached once
        // the adapter exists.
        View v = layoutInflater.inflate(R.layout.la_main_search_fragment, null);
        bindViews(v);
        loadData(false);
        bindListeners();
        return v;
    }

    @Override
    public void onDestroyView() {
        // The pending reload and running tasks are stopped before the view is torn down, so none
        // of their callbacks reach destroyed views.
        this.handler.removeCallbacks(this.reloadRunnable);
        cancelLoad();
        cancelSearch();
        super.onDestroyView();
        FragmentTracker.untrack(this);
    }

    private final AbsListView.RecyclerListener recyclerListener = new AbsListView.RecyclerListener() {
        @Override
        public void onMovedToScrapHeap(@NonNull View view) {
            ImageView imageView = view.findViewById(R.id.search_file_icon);
            Object tag;
            if (imageView != null) {
                tag = imageView.getTag();
                if (tag != null && (tag instanceof CancelableBitmapTask)) {
                    ((CancelableBitmapTask) tag).cancelLoad();
                    imageView.setTag(null);
                }
            }
            imageView = view.findViewById(R.id.app_icon);
            if (imageView != null) {
                tag = imageView.getTag();
                if (tag != null && (tag instanceof CancelableBitmapTask)) {
                    ((CancelableBitmapTask) tag).cancelLoad();
                    imageView.setTag(null);
                }
            }
        }
    };

    /**
     * Rebinds the visible rows without reloading any data.
     */
    public void refresh() {
        this.adapter.notifyDataSetChanged();
    }
}
