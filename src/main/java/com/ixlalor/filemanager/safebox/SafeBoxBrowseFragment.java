/*
 * Lists the safe box contents, folders and hidden files, in a normal mode that opens items and an
 * editor mode that selects them. Loading runs on a background executor in LoadSafeFileTask. When a
 * safebox.db file exists, the task first moves each recorded file into its folder directory, or
 * into the root, and deletes that database. It then asks SafeFolderUtils for the items of
 * currentPath and hands them to showItems on the main thread. A content observer, swipe refresh
 * and scheduleRefresh all end in loadData, and the observer and scheduleRefresh are debounced by
 * 300 ms on one handler. setListeners must run before the view is created, because the adapter,
 * the click handlers and updateToolbar use mode and callback. Selection state lives in the adapter
 * and is pushed to the activity through updateToolbar.
 */
package com.ixlalor.filemanager.safebox;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixlalor.filemanager.FilemanagerApplication;
import com.ixlalor.filemanager.R;
import com.ixlalor.filemanager.item.FileItem;
import com.ixlalor.filemanager.monitor.ModeController;
import com.ixlalor.filemanager.safebox.database.SafeBoxDbUtils;
import com.ixlalor.filemanager.safebox.database.SafeBoxEntry;
import com.ixlalor.filemanager.safebox.database.SafeContanse;
import com.ixlalor.filemanager.safebox.database.SafeFile;
import com.ixlalor.filemanager.safebox.database.SafeBoxEntry2;
import com.ixlalor.filemanager.safebox.storage.BoxVacuoState;
import com.ixlalor.filemanager.safebox.storage.StorageLocations;
import com.ixlalor.filemanager.selection.FileSelectionSet;
import com.ixlalor.filemanager.setting.SharePreferenceUtil;
import com.ixlalor.filemanager.task.CancelableBitmapTask;
import com.ixlalor.filemanager.util.FileOperations;
import com.ixlalor.filemanager.util.FileOpener;
import com.ixlalor.filemanager.util.FileThumbnails;
import com.ixlalor.filemanager.util.Logger;
import com.ixlalor.filemanager.util.SortOrder;
import com.ixlalor.filemanager.util.SystemUtils;
import com.ixlalor.filemanager.view.SpringListView;
import com.ixlalor.filemanager.view.SpringRelativeLayout;
import com.ixlalor.lib.app.GestureBarApplication;
import com.ixlalor.smart.ui.util.AppConstants;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class SafeBoxBrowseFragment extends Fragment {
    private SpringListView listView;
    private View emptyView;
    private ProgressBar progressBar;
    private View emptyFolderView;
    private ImageView emptyLine;
    private TextView emptyBottomText;
    private ModeController mode;
    private ArrayList<FileItem> fileItems;
    private List<SafeBoxEntry2> dbFolders;
    private SortOrder sortType = SortOrder.NAME_ASC;
    private SafeBoxActivity.BrowseCallback callback;
    private SafeBoxActivity.SelectionListener stateListener;
    private SafeBoxFileAdapter adapter;
    /**
     * An empty string means the safe box root; otherwise it holds a folder name, or a keyword set
     * by filterByKeyword, that SafeFolderUtils.listSafeItems uses to pick items.
     */
    private String currentPath = "";
    private Context context;
    private SwipeRefreshLayout refreshLayout;
    private LoadSafeFileTask loadTask = null;
    private ContentObserver contentObserver;
    /**
     * Bound to the looper of the thread that constructs the fragment; debounced refreshes are
     * posted here.
     */
    private final Handler handler = new Handler(Looper.myLooper());
    /**
     * Debounced reloads always pass forceRefresh true.
     */
    private final Runnable refreshRunnable = () -> loadData(true);
    /**
     * restoreSelected fills it with the selected folders; getFolderList returns this same list,
     * not a copy.
     */
    private ArrayList<SafeBoxEntry2> folderList = new ArrayList<>();

    /**
     * When a row is recycled, any thumbnail task tagged on its icon is cancelled and the tag
     * cleared, so a late bitmap cannot land in a row now showing another item.
     */
    private final AbsListView.RecyclerListener recyclerListener = new AbsListView.RecyclerListener() {
        @Override
        public void onMovedToScrapHeap(View view) {
            ImageView icon = view.findViewById(R.id.file_icon);
            if (icon != null) {
                Object tag = icon.getTag();
                if (tag != null && tag instanceof CancelableBitmapTask) {
                    CancelableBitmapTask mCancelableBitmapTask = (CancelableBitmapTask) tag;
                    mCancelableBitmapTask.cancelLoad();
                    icon.setTag(null);
                }
            }
        }
    };

    private void initViews(View view) {
        listView = view.findViewById(R.id.safe_list);
        emptyView = view.findViewById(R.id.empty_view);
        progressBar = view.findViewById(R.id.progress_bar);
        emptyFolderView = view.findViewById(R.id.empty_folder_view);
        emptyBottomText = view.findViewById(R.id.empty_bottom);
        emptyLine = view.findViewById(R.id.empty_line);
        refreshLayout = view.findViewById(R.id.swipe_refresh_layout);
        refreshLayout.setColorSchemeResources(AppConstants.HOLO_COLORS);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadData(true);
            }
        });

        // mode must already be set through setListeners, because the adapter receives it here.
        adapter = new SafeBoxFileAdapter(context, mode);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new ItemClickListener());
        listView.setOnItemLongClickListener(new ItemLongClickListener());
        listView.setRecyclerListener(recyclerListener);
        SpringRelativeLayout springRelativeLayout = view.findViewById(R.id.spring_directory_layout);
        springRelativeLayout.addSpringView(R.id.safe_list);
        listView.setEdgeEffectFactory(springRelativeLayout.createEdgeEffectFactory());
        listView.setOverScrollNested(true);
        // On Q and later the list's own edge glow is made fully transparent; the edge effect comes
        // from the spring layout's factory set above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            listView.setEdgeEffectColor(0x00FFFFFF);
        }
    }

    private class ItemLongClickListener implements AdapterView.OnItemLongClickListener {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            // Long press only acts in Normal mode; returning true consumes the event, so no click
            // follows the long press.
            if (mode.getMode() == ModeController.Mode.Normal) {
                SafeItemEntry item = (SafeItemEntry) parent.getAdapter().getItem(position);
                deleteItem(item);
            }
            return true;
        }
    }

    private class ItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            SafeItemEntry item = (SafeItemEntry) parent.getAdapter().getItem(position);
            // In Editor mode a click only updates the adapter's selection and the toolbar.
            // Otherwise itemType 1 is opened as a file, and any other type is treated as a folder.
            if (mode.getMode() != ModeController.Mode.Editor) {
                if (item.itemType == 1) {
                    FileItem fileItem = item.fileItem;
                    // The listener is told true before the file opens; for an APK, when the app
                    // may request package installs, it is told false again right after.
                    if (stateListener != null) {
                        stateListener.onSelectionChanged(true);
                    }
                    FileOpener.openFileSafely(context, fileItem);
                    if (FileThumbnails.isApk(fileItem.path)) {
                        boolean haveInstallPermission = context.getPackageManager().canRequestPackageInstalls();
                        Logger.logInfo("safebox_BrowsFragment onItemClick Safe file item click, haveInstallPermission=" + haveInstallPermission);
                        if (haveInstallPermission) {
                            if (stateListener != null) {
                                stateListener.onSelectionChanged(false);
                            }
                        }
                    }
                } else {
                    // Folder contents are listed on the main thread and shown directly, without
                    // going through LoadSafeFileTask.
                    currentPath = item.folder.name;
                    showItems(SafeFolderUtils.listSafeItems(currentPath, getSortType()));
                    callback.setTitle(currentPath);
                }
            } else {
                adapter.selectItem(item);
                adapter.updateModeAfterSelection();
                adapter.notifyDataSetChanged();
                updateToolbar();
            }
        }
    }

    /**
     * Must be called before onCreateView, since initViews and updateToolbar dereference mode and
     * callback.
     */
    public void setListeners(ModeController mode, SafeBoxActivity.BrowseCallback activity, SafeBoxActivity.SelectionListener stateListener) {
        this.mode = mode;
        this.callback = activity;
        this.stateListener = stateListener;
    }

    /**
     * Switches to editor mode with only this item selected: the global FileSelectionSet and the
     * adapter selection are cleared first, so no earlier choice carries over.
     */
    private void deleteItem(SafeItemEntry fileItem) {
        mode.setMode(ModeController.Mode.Editor);
        FileSelectionSet.getInstance().clear();
        adapter.clearSelection();
        adapter.selectItem(fileItem);
        adapter.notifyDataSetChanged();
        updateToolbar();
    }

    /**
     * null and an empty list both show the empty state; a non-empty list makes the progress bar
     * the list's empty view and shows the bottom text. Either branch resets the mode to Normal, so
     * each reload ends any selection mode.
     */
    private void showItems(ArrayList<SafeItemEntry> safeFileItemList) {
        refreshLayout.setRefreshing(false);
        Logger.logErrorText("safebox_BrowsFragment rebindView safeFileItemList = " + (safeFileItemList != null ? safeFileItemList.size() : -1));
        if (safeFileItemList == null || safeFileItemList.isEmpty()) {
            adapter.setItems(new ArrayList<SafeItemEntry>());
            // The local emptyView shadows the field: the root (empty currentPath) uses the field's
            // view, a folder uses emptyFolderView. Both are hidden first, then only the chosen one
            // is shown.
            View emptyView = TextUtils.isEmpty(getCurrentPath()) ? this.emptyView : emptyFolderView;
            this.emptyView.setVisibility(View.GONE);
            emptyFolderView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
            emptyBottomText.setVisibility(View.GONE);
            emptyLine.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
        } else {
            progressBar.setVisibility(View.VISIBLE);
            listView.setEmptyView(progressBar);
            emptyView.setVisibility(View.GONE);
            emptyFolderView.setVisibility(View.GONE);
            adapter.setItems(safeFileItemList);
            emptyBottomText.setVisibility(View.VISIBLE);
            emptyLine.setVisibility(View.VISIBLE);
            emptyBottomText.setText(R.string.safebox_bottom_text);
        }
        mode.setMode(ModeController.Mode.Normal);
        updateToolbar();
    }

    private void loadData(boolean forceRefresh) {
        // The sort mode is read from preferences on every load, so a changed stored value applies
        // to the next listing.
        sortType = SortOrder.fromValue(SharePreferenceUtil.getSafeBoxSortMode(getContext()));
        // Cancelling first keeps just one task running, so an older, slower load cannot overwrite
        // a newer result.
        cancelLoadTask();
        //initData
        loadTask = new LoadSafeFileTask(this, forceRefresh);
        loadTask.executeOnExecutor(FilemanagerApplication.backgroundExecutor);
        Logger.logInfo("safebox_BrowsFragment initData end");
    }

    private void cancelLoadTask() {
        if (loadTask != null) {
            loadTask.cancelTask();
        }
        // Nulled in both cases, so cancelLoadTask can be called again without effect.
        loadTask = null;
    }

    private void registerObserver() {
        // Changes are delivered on the main looper; the true flag also reports changes under any
        // descendant URI.
        contentObserver = new ContentChangeObserver(new Handler(Looper.getMainLooper()), this);
        if(context != null) {
            context.getContentResolver().registerContentObserver(SafeContanse.CONTENT_URI, true, contentObserver);
        }
    }

    private void unregisterObserver() {
        if (contentObserver != null && context != null) {
            context.getContentResolver().unregisterContentObserver(contentObserver);
        }
    }

    private static class ContentChangeObserver extends ContentObserver {
        /**
         * A weak reference, so a registered observer does not keep a destroyed fragment reachable.
         */
        WeakReference<SafeBoxBrowseFragment> ownerRef;

        public ContentChangeObserver(Handler h, SafeBoxBrowseFragment owner) {
            super(h);
            ownerRef = new WeakReference<>(owner);
        }

        @Override
        public void onChange(boolean selfChange) {
            SafeBoxBrowseFragment owner = ownerRef.get();
            if (owner != null) {
                // Removing before re-posting debounces a burst of changes into one reload 300 ms
                // after the last change. Example: changes at 0, 100 and 250 ms give a single
                // reload at 550 ms.
                owner.handler.removeCallbacks(owner.refreshRunnable);
                owner.handler.postDelayed(owner.refreshRunnable, 300);
            }
        }
    }

    /**
     * Sends the selected count and the all-selected state to the activity; callback must already
     * be set.
     */
    private void updateToolbar() {
        callback.onAction();
        callback.onActionAt(adapter.getSelectedItems().size());
        boolean hasSelection = adapter.isAllSelected();
        callback.onToggle(hasSelection);
    }

    public void setSortType(SortOrder type) {
        // Acts only on a real change; the stored value is the one loadData reads back on the next
        // reload.
        if (this.sortType != type) {
            this.sortType = type;
            SharePreferenceUtil.setSafeBoxSortMode(getContext(), this.sortType.getValue());
            dbFolders = SafeFolderUtils.sortFolders(dbFolders, getSortType());
            fileItems = FileOperations.sortFiles(getContext(), fileItems, getSortType(), null);
            showItems(SafeFolderUtils.listSafeItems(getCurrentPath(), getSortType()));
        }
    }

    /**
     * The keyword is stored in currentPath, so the title, the empty-state choice and later reloads
     * all treat it like a folder name.
     */
    public void filterByKeyword(String keyword) {
        currentPath = keyword;
        showItems(SafeFolderUtils.listSafeItems(keyword, getSortType()));
        callback.setTitle(currentPath);
    }

    public int getItemCount() {
        if (adapter != null) {
            return adapter.getCount();
        }
        return 0;
    }

    public synchronized List<SafeBoxEntry2> getFolderList() {
        return folderList;
    }

    public ArrayList<SafeItemEntry> getSelectedItems() {
        // Copies the adapter's set into a new list; the order follows HashSet iteration, not the
        // display order.
        HashSet<SafeItemEntry> selectedItemsSet = adapter.getSelectedItems();
        ArrayList<SafeItemEntry> selectedItems = new ArrayList<>();
        for (SafeItemEntry item : selectedItemsSet) {
            selectedItems.add(item);
        }
        return selectedItems;
    }

    public String getCurrentPath() {
        return currentPath;
    }

    public SortOrder getSortType() {
        return sortType;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // context is taken before super.onCreate and kept until onDestroyView clears it;
        // LoadSafeFileTask checks it for null.
        context = getActivity();
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.la_safebox_browse_fragment, null);
        initViews(view);
        // Loading starts before the observer is registered, so only changes after this point cause
        // debounced reloads.
        loadData(false);
        registerObserver();
        return view;
    }

    @Override
    public void onDestroyView() {
        // Teardown order: stop change notifications, drop a pending refresh, cancel the running
        // load, then clear context so a task that has not yet read it returns an empty list.
        unregisterObserver();
        handler.removeCallbacks(refreshRunnable);
        cancelLoadTask();
        context = null;
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the refresh spinner if it is still turning when the fragment pauses.
        refreshLayout.setRefreshing(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (stateListener != null) {
            stateListener.onSelectionChanged(false);
        }
        // The fingerprint check only runs when no screen lock is set.
        if (!SystemUtils.hasScreenLock()) {
            FingerprintPopup.isFingerprintAvailable(getContext());
        }
    }

    public boolean hasSelection() {
        return adapter.isAllSelected();
    }

    /**
     * Same 300 ms debounce the content observer uses; calling it several times in a row yields one
     * reload.
     */
    public void scheduleRefresh() {
        handler.removeCallbacks(refreshRunnable);
        handler.postDelayed(refreshRunnable, 300);
    }

    /**
     * Rebuilds the global FileSelectionSet from the adapter's selection. Each file is toggled in,
     * and each folder adds every file listed in its directory under the safe files directory and
     * is also added to folderList. Example: one selected file plus a folder holding 3 files gives
     * 4 toggles and one entry in folderList.
     */
    public void restoreSelected() {
        FileSelectionSet.getInstance().clear();
        getFolderList().clear();
        for (SafeItemEntry item : getSelectedItems()) {
            if (item.itemType == 1) {
                FileSelectionSet.getInstance().toggle(item.fileItem);
            } else {
                String sourcePath = StorageLocations.getCurrent().getSafeFilesDirectory(GestureBarApplication.getAppContext());
                File sourceFileDir = new File(sourcePath, item.folder.name);
                if (sourceFileDir.exists() && sourceFileDir.isDirectory()) {
                    ArrayList<FileItem> files = FileOperations.listFiles(GestureBarApplication.getAppContext(), sourceFileDir.getAbsolutePath(), false);
                    if (files != null && files.size() > 0) {
                        for (FileItem fileItem : files) {
                            FileSelectionSet.getInstance().toggle(fileItem);
                        }
                    }
                }
                getFolderList().add(item.folder);
            }
        }
    }

    public void clearSelection() {
        // Hands toggling to the adapter, then refreshes the toolbar counts.
        adapter.toggleAllSelection();
        updateToolbar();
    }

    public void notifyDataChanged() {
        adapter.notifyDataSetChanged();
    }

    /**
     * Static nested class; it holds the fragment in a plain field that onPostExecute clears.
     */
    private static class LoadSafeFileTask extends AsyncTask<Void, ArrayList<SafeItemEntry>, ArrayList<SafeItemEntry>> {
        private SafeBoxBrowseFragment owner;
        private final boolean forceRefresh;
        /**
         * Passed to the content query, so cancelTask can abort a query already in progress.
         */
        private final CancellationSignal cancelSignal = new CancellationSignal();

        public LoadSafeFileTask(SafeBoxBrowseFragment owner, boolean fRefresh) {
            this.owner = owner;
            this.forceRefresh = fRefresh;
        }

        @Override
        protected ArrayList<SafeItemEntry> doInBackground(Void... params) {
            SafeBoxBrowseFragment owner = this.owner;
            ArrayList<FileItem> safeFileItems = new ArrayList<>();
            Logger.logInfo("BrowsFragment-LoadSafeFileTask doInBackground start");
            // A missing owner, a cleared context or an empty safe directory each give an empty
            // list.
            if (owner == null) {
                return new ArrayList<SafeItemEntry>();
            }
            Context context = owner.context;
            if (context == null) {
                Logger.logInfo("BrowsFragment-LoadSafeFileTask doInBackground context is null");
                return new ArrayList<SafeItemEntry>();
            }
            String dataPath = StorageLocations.getCurrent().getSafeDirectory(context);
            if (!TextUtils.isEmpty(dataPath)) {
                File dbFile = new File(dataPath, "safebox.db");
                // The database is only processed while the file exists; it is deleted at the end,
                // so after a successful delete later loads skip this block.
                if(dbFile.exists()) {
                    Logger.logInfo("BrowsFragment-LoadSafeFileTask doInBackground the safeDB exists, restore data start");
                    List<SafeBoxEntry2> folders = null;
                    List<SafeBoxEntry> safeFileToFolders = null;
                    // If reading folder data fails, processing stops with the database kept, and
                    // the current listing is returned.
                    try {
                        folders = SafeBoxDbUtils.queryFolders(context);
                        folders = SafeFolderUtils.sortFolders(folders, owner.getSortType());
                        safeFileToFolders = SafeBoxDbUtils.queryFileToFolders(context);
                    } catch (Exception e) {
                        e.printStackTrace();
                        return SafeFolderUtils.listSafeItems(owner.getCurrentPath(), owner.getSortType());
                    }
                    Logger.logInfo("BrowsFragment-LoadSafeFileTask doInBackground restore data " +
                            "folders size = " + (folders != null ? folders.size() : -1)
                            + " safeFileToFolders = " + (safeFileToFolders != null ? safeFileToFolders.size() : -1));
                    {
                        Cursor cursor = null;
                        try {
                            // Rows come newest first by _id. Each row whose safePath still exists
                            // on disk becomes a FileItem; a row that throws is logged and skipped
                            // without ending the loop.
                            cursor = context.getContentResolver().query(SafeContanse.CONTENT_URI,
                                    SafeContanse.sQueryProject, null, null, " _id DESC ", cancelSignal);
                            if (cursor != null && cursor.getCount() > 0) {
                                // Resets the cursor to before the first row, so the first
                                // moveToNext lands on row 0.
                                cursor.moveToPosition(-1);
                                Logger.logInfo("BrowsFragment-LoadSafeFileTask doInBackground restore data cursor count = " + cursor.getCount());
                                while (cursor.moveToNext()) {
                                    try {
                                        SafeFile record = SafeFile.formCursor(cursor);
                                        File sourceFile = new File(record.safePath);
                                        if (sourceFile.exists()) {
                                            safeFileItems.add(SafeFile.toFileItem(context, record));
                                        } else {
                                            Logger.logInfo("BrowsFragment-LoadSafeFileTask doInBackground restore data a file is not exist ");
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        Logger.logErrorText("BrowsFragment-LoadSafeFileTask e = " + e.getMessage());
                                    }
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            Logger.logErrorText("BrowsFragment-LoadSafeFileTask e = " + e.getMessage());
                            // A failed query leaves the database in place and returns the current
                            // listing; the finally block closes the cursor on every path,
                            // including these returns.
                            return SafeFolderUtils.listSafeItems(owner.getCurrentPath(), owner.getSortType());
                        } finally {
                            if (cursor != null) {
                                cursor.close();
                            }
                        }
                        Logger.logErrorText("BrowsFragment-LoadSafeFileTask doInBackground  restore data all files = " + safeFileItems.size() + " fragment = " + owner);
                        if (folders != null && folders.size() > 0) {
                            // Each named folder gets its directory created if missing, receives
                            // the files SafeFolderUtils assigns to it, and those files leave the
                            // pool so no file is moved twice. Example: 10 files, folder A gets 3
                            // and folder B gets 2, so 5 remain for the root.
                            for (SafeBoxEntry2 folder : folders) {
                                String mSourcePath = StorageLocations.getCurrent().getSafeFilesDirectory(context);
                                // Folders with an empty name are skipped, and their files stay in
                                // the pool for the root.
                                if (TextUtils.isEmpty(folder.name)) {
                                    continue;
                                }
                                File sourceFile = new File(mSourcePath, folder.name);
                                if (!sourceFile.exists()) {
                                    sourceFile.mkdirs();
                                }
                                List<FileItem> resultFiles = SafeFolderUtils.filterItemsByFolder(folder.name, safeFileItems, folders, safeFileToFolders);
                                Logger.logErrorText("BrowsFragment-LoadSafeFileTask doInBackground restore data folder " +
                                        " resultFiles = " + resultFiles.size() + " files size = " + safeFileItems.size());
                                for (FileItem tmp : resultFiles) {
                                    FileOperations.renameSafe(tmp, folder.name, tmp.name);
                                }
                                //remove folder's files and other files of it
                                safeFileItems.removeAll(resultFiles);
                            }
                        }
                        Logger.logErrorText("BrowsFragment-LoadSafeFileTask doInBackground restore data " +
                                "except folder's files = " + safeFileItems.size());
                        // Files not claimed by any folder are moved with an empty folder name.
                        for (FileItem item : safeFileItems) {
                            FileOperations.renameSafe(item, "", item.name);
                        }
                        // The database is deleted only after every move; the delete result is
                        // logged.
                        Logger.logErrorText("BrowsFragment-LoadSafeFileTask doInBackground restore data " +
                                "delete data base result = " + dbFile.delete());
                    }
                }
                // Whether or not the database existed, the result is the SafeFolderUtils listing
                // for the current path and sort order.
                return SafeFolderUtils.listSafeItems(owner.getCurrentPath(), owner.getSortType());
            } else {
                return new ArrayList<SafeItemEntry>();
            }
        }

        public void cancelTask() {
            // cancel(true) may interrupt the worker thread, and the signal aborts a running
            // content query.
            cancel(true);
            cancelSignal.cancel();
        }

        @Override
        protected void onProgressUpdate(ArrayList<SafeItemEntry>... safeFileItems) {
            SafeBoxBrowseFragment owner = this.owner;
            if (owner != null) {
                owner.showItems(safeFileItems[0]);
            }
        }

        @Override
        protected void onPostExecute(ArrayList<SafeItemEntry> safeFileItems) {
            SafeBoxBrowseFragment owner = this.owner;
            Logger.logErrorText("BrowsFragment-LoadSafeFileTask" + " onPostExecute safeFileItems.size() = " + safeFileItems.size());
            if (owner != null) {
                BoxVacuoState.setBoxVacuo(safeFileItems.size() <= 0);
                owner.showItems(safeFileItems);
            }
            this.owner = null;
        }
    }
}
