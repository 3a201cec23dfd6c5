/*
 * Shows a list of storage volumes and, once a volume is picked or a path is given, switches to a
 * directory view driven by a shared folder history. Root lists are loaded per provider authority
 * by background tasks, and their shared callback waits until the cache reports every authority
 * loaded before filling the adapter and choosing which container to show. Navigating to a path
 * rebuilds the history from the volume root down to the target folder; above Android Q it fills in
 * document ids off the main thread before the load callback fires. setStorageDependencies must be
 * called before the view is created, because onCreateView builds the controllers from those
 * objects. Loading tasks are tracked per authority so they can be cancelled when the view is
 * destroyed.
 */
package com.ixlalor.filemanager.directory;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ixlalor.filemanager.FilemanagerApplication;
import com.ixlalor.filemanager.R;
import com.ixlalor.filemanager.monitor.ActionCallback;
import com.ixlalor.filemanager.monitor.DirectoryHistory;
import com.ixlalor.filemanager.monitor.ModeController;
import com.ixlalor.filemanager.monitor.PackageMonitor;
import com.ixlalor.filemanager.task.LoadRootsTask;
import com.ixlalor.filemanager.task.ResultCallback;
import com.ixlalor.filemanager.view.SpringListView;
import com.ixlalor.filemanager.view.SpringRelativeLayout;
import com.ixlalor.filemanager.item.CropParams;
import com.ixlalor.filemanager.item.StorageVolume2;
import com.ixlalor.filemanager.selection.LoadStateCache;
import com.ixlalor.filemanager.util.DeviceUtils;
import com.ixlalor.filemanager.util.Logger;
import com.ixlalor.filemanager.util.SortOrder;
import com.ixlalor.filemanager.util.StorageUtil;
import com.ixlalor.filemanager.util.StorageUtils;
import com.ixlalor.lib.app.AppContextHolder;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class DirectoryFragment extends Fragment {
    /**
     * Main-looper handler: posts background results back to the UI thread, debounces documents
     * reloads, and is shared with the directory controller and the package monitor.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * One callback instance is shared by every roots loading task this fragment starts.
     */
    private final DataLoadCallback loadCallback = new DataLoadCallback();

    private PathNavigator pathNavigator;
    private SpringListView storageListView;
    private DirectoryController directoryController;
    private ViewGroup rootsContainer;
    private ViewGroup directoryContainer;
    private ModeController storageManager;
    private DirectoryHistory pathHistory;
    private ActionCallback loadStateTracker;
    private PackageMonitor volumeWatcher;
    private Context mContext;
    private VolumeAdapter adapter;
    private boolean fullScreen;
    /**
     * Stays false until the first roots list has been applied; from then on onRootsLoaded routes
     * later lists to updateListVisibility, so the initial choice of container is made only once.
     */
    private boolean rootsLoaded = false;
    /**
     * Holds at most one task per authority, because each new load for an authority first cancels
     * and replaces the earlier entry.
     */
    private Map<String, LoadRootsTask> loadingTasks = new HashMap<>();

    /**
     * Reloads only the external storage documents authority; it is posted through
     * scheduleDocumentsReload.
     */
    private Runnable documentsReloadTask = () -> reloadRoot("com.android.externalstorage.documents");

    @Override
    public void onAttach(Activity context) {
        super.onAttach(context);
        // The context is kept as the attaching Activity; restoreAfterLayout casts it back to
        // Activity.
        mContext = context;
    }

    private class DataLoadCallback implements ResultCallback {
        @Override
        public void onResult(String authority, List<StorageVolume2> result) {
            // Only results for these two authority kinds can update the UI, and only once the
            // cache reports every authority loaded; the combined cached list is applied, not the
            // result passed in.
            if (StorageUtils.isExternalStorageDocument(authority) || StorageUtils.isGoogleDriveDocument(authority)) {
                if (LoadStateCache.getInstance().isAllLoaded()) {
                    onRootsLoaded(LoadStateCache.getInstance().getAllLists());
                }
            }
        }
    }

    /**
     * Removing any pending run before posting debounces reloads: several calls within 400 ms give
     * a single reload 400 ms after the last call.
     */
    private void scheduleDocumentsReload() {
        mainHandler.removeCallbacks(documentsReloadTask);
        mainHandler.postDelayed(documentsReloadTask, 400);
    }

    private void initRootsLoader() {
        directoryController.setListeners();
        // Clicking a volume opens its root and shows the directory list.
        storageListView.setOnItemClickListener((parent, view, position, id) ->
                selectRoot((StorageVolume2) ((VolumeAdapter) parent.getAdapter()).getItem(position)));
        // Package changes refresh the directory adapter; the monitor is registered here and
        // unregistered in onDestroyView.
        volumeWatcher = new PackageMonitor(mContext, mainHandler,
                this::notifyDataChanged);
        volumeWatcher.register();
    }

    private void restoreAfterLayout(View rootView, Bundle savedState) {
        // Posted so it runs after the view is attached and laid out, and skipped if the activity
        // is already finishing or destroyed.
        rootView.post(() -> {
            Activity activity = (Activity) mContext;
            if (activity != null && !activity.isDestroyed() && !activity.isFinishing()) {
                loadRoots();
                initRootsLoader();
                if (savedState != null) {
                    Intent intent = activity.getIntent();
                    // The saved path is restored only when the launch intent carries no non-empty
                    // data path, so a path given by the intent is not replaced by the saved one.
                    if (intent == null || intent.getData() == null || TextUtils.isEmpty(intent.getData().getPath())) {
                        restoreState(savedState);
                    }
                }
            }
        });
    }

    private void setupViews(View rootView, boolean fullScreen) {
        rootsContainer = rootView.findViewById(R.id.roots_container);
        directoryContainer = rootView.findViewById(R.id.directory_list);
        storageListView = rootView.findViewById(R.id.storagevolume_listview);
        storageListView.setEmptyView(rootView.findViewById(R.id.root_empty_view));

        DeviceUtils.addBottomPadding(directoryContainer,
                getResources().getDimensionPixelOffset(R.dimen.oneplus_contorl_layout_margin_bottom4));
        directoryController.bindViews(rootView, fullScreen);
        pathNavigator.bindViews(rootView);

        // In full screen the volume list gets no bottom padding; otherwise it reserves the bottom
        // navigation height.
        if(fullScreen) {
            storageListView.setPadding(storageListView.getPaddingLeft(), storageListView.getPaddingTop(),
                    storageListView.getPaddingRight(), 0);
        } else {
            storageListView.setPadding(storageListView.getPaddingLeft(), storageListView.getPaddingTop(),
                    storageListView.getPaddingRight(), mContext.getResources().getDimensionPixelOffset(
                            R.dimen.op_bottom_navigation_height_with_bottom_softkey_navigation));
        }
        // The volume list is registered with the spring layout and uses its edge effect factory
        // for over-scroll.
        SpringRelativeLayout springRelativeLayout = rootView.findViewById(R.id.spring_directory_layout);
        springRelativeLayout.addSpringView(R.id.storagevolume_listview);
        storageListView.setEdgeEffectFactory(springRelativeLayout.createEdgeEffectFactory());
        storageListView.setOverScrollNested(true);
        // setEdgeEffectColor is only called on Android Q and later.
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            storageListView.setEdgeEffectColor(0XFFFFFF);
        }
    }

    private void selectRoot(StorageVolume2 root) {
        // openRoot resets the history to this volume; setRootsVisible(true) then hides the volume
        // list and shows the directory list.
        openRoot(root);
        setRootsVisible(true);
    }

    /**
     * A root click in the path navigator clears the history, triggers a load and brings back the
     * volume list.
     */
    private class RootsEmptyListener implements PathNavigator.NavigationCallback {
        @Override
        public void onRootClicked() {
            setRootsVisible(false);
        }
    }

    /**
     * Rebuilds an absolute path from split components 1 through targetIndex; index 0 is skipped
     * because it is what precedes the leading slash. Example: "/storage/emulated/0" splits into
     * four parts, and targetIndex 2 gives /storage/emulated.
     */
    private File buildPathFile(String[] dirs, int targetIndex) {
        File file = new File("/");
        for (int i = 1; i < targetIndex; i++) {
            file = new File(file, dirs[i]);
        }
        return new File(file, dirs[targetIndex]);
    }
    /**
     * Clears the history, makes the volume root the first entry, then pushes one entry per folder
     * below it, each linked to the previous entry as its parent. Example: root /storage/emulated/0
     * and path /storage/emulated/0/DCIM/Camera; the prefix equal to root.path is skipped, the
     * shorter prefixes are skipped unless isPathInVolume accepts them, and DCIM then Camera are
     * pushed.
     */
    private void navigateToPath(StorageVolume2 root, String fullPath) {
        final String[] dirs = fullPath.split("/");
        pathHistory.clear();
        pathNavigator.setVolume(root);
        CropParams rootPath = new CropParams(root.authority,
                root.documentId, root.path, root.title);
        pathHistory.setCurrent(rootPath);
        int count = dirs.length;
        // push every intermediate folder below the volume root onto the history
        for (int i = 1; i < count; i++) {
            File dir = buildPathFile(dirs, i);
            if (!StorageUtil.isPathInVolume(root, dir.getAbsolutePath()) ||
                    root.path.equals(dir.getAbsolutePath())) {
                continue;
            }
            // The document id is left null here; above Android Q updatePathDocumentIds fills it in
            // later.
            CropParams folder = new CropParams(
                    root.authority, null, dir.getAbsolutePath(), dir.getName());
            folder.parent = pathHistory.getCurrent();
            pathHistory.setCurrent(folder);
        }
        // Above Android Q the load is started only after the ids are written; otherwise it starts
        // at once.
        if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.Q) {
            FilemanagerApplication.defaultExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    updatePathDocumentIds(dirs, root);
                }
            });
        } else {
            loadStateTracker.onAction();
        }
    }

    /**
     * This runs on a background executor after the history was built on the calling thread. The
     * document ids are worked out here and written into those same CropParams objects on the main
     * thread, which then starts the load.
     */
    private void updatePathDocumentIds(String[] dirs, StorageVolume2 root) {
        // Builds the same prefixes as navigateToPath with the same skip test, so paths and ids
        // line up one to one with the folders pushed there, shallowest first.
        StringBuilder sb = new StringBuilder();
        sb.append("/");
        final List<String> paths = new ArrayList<>();
        final List<String> ids = new ArrayList<>();
        int count = dirs.length;
        for (int i = 1; i < count; i++) {
            sb.append(dirs[i]);
            if (!StorageUtil.isPathInVolume(root, sb.toString()) ||
                    root.path.equals(sb.toString())) {
                sb.append(File.separator);
                continue;
            }
            // document id has the form "<volume>:<relative path>"
            String[] volumePath = StorageUtil.splitVolumePath(AppContextHolder.getContext(), sb.toString());
            paths.add(new File(sb.toString()).getAbsolutePath());
            ids.add(volumePath[0] + ":" + volumePath[1]);
            sb.append(File.separator);
        }
        // The history and the view are only touched back on the main thread.
        mainHandler.post(() -> {
            List<CropParams> folderstack = pathHistory.getHistory();
            // Nothing is written when the history no longer holds the folders built by
            // navigateToPath.
            if (getView() == null || folderstack == null || folderstack.size() != paths.size() + 1) {
                return;
            }
            // The shallowest folder inside the volume is at position size-2 and each deeper one at
            // the next lower index. The entry at size-1 is never changed.
            int top = folderstack.size() - 2;
            // The first pass only compares paths; any mismatch returns before anything is written,
            // so ids never land on folders from a different navigation.
            for (int j = 0; j < paths.size(); j++) {
                if (!paths.get(j).equals(folderstack.get(top - j).path)) {
                    return;
                }
            }
            for (int j = 0; j < paths.size(); j++) {
                CropParams cropParams = folderstack.get(top - j);
                cropParams.documentId = ids.get(j);
                Log.d("morgan", "updatePath documentId = " + cropParams.documentId +
                        " root.path = " + root.path + " path = " + cropParams);
            }
            // The load is triggered only after every id is written; each early return skips it.
            loadStateTracker.onAction();
        });
    }

    /**
     * True when some option has the same rootId; a null root or an empty list gives false.
     */
    private boolean containsRoot(StorageVolume2 root, List<StorageVolume2> options) {
        boolean result = false;
        for (StorageVolume2 o : options) {
            if (root != null && root.rootId.equals(o.rootId)) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * Reduces the history to a single entry for the volume root, then triggers the load.
     */
    private void openRoot(StorageVolume2 root) {
        pathHistory.clear();
        pathNavigator.setVolume(root);
        pathHistory.setCurrent(
                new CropParams(root.authority, root.documentId, root.path, root.title));
        loadStateTracker.onAction();
    }

    /**
     * Used for the first roots list. With more than one volume and an empty history the volume
     * list is shown, otherwise the directory list; example: three volumes and an empty history
     * show the list. A single volume with an empty history is opened straight away. A null history
     * shows the directory list without opening anything.
     */
    private void updateRootVisibility(List<StorageVolume2> volumes) {
        rootsLoaded = true;
        if (volumes.size() > 1 && pathHistory.getHistory() != null && pathHistory.getHistory().size() == 0){
            rootsContainer.setVisibility(View.VISIBLE);
            directoryContainer.setVisibility(View.GONE);
        } else {
            rootsContainer.setVisibility(View.GONE);
            directoryContainer.setVisibility(View.VISIBLE);
        }
        if (volumes.size() == 1 && pathHistory.getHistory() != null && pathHistory.getHistory().size() == 0) {
            openRoot(volumes.get(0));
        }
    }
    /**
     * Used for later lists. If the directory list is hidden and exactly one volume remains, that
     * volume is opened and shown; if it is visible and the only remaining volume is not the one
     * being browsed, it switches to that volume.
     */
    private void updateListVisibility(List<StorageVolume2> volumes) {
        if (!isListVisible()) {
            if (volumes.size() == 1) {
                openRoot(volumes.get(0));
                rootsContainer.setVisibility(View.GONE);
                directoryContainer.setVisibility(View.VISIBLE);
            }
        } else if (volumes.size() == 1 &&
                !containsRoot(pathNavigator.getVolume(), volumes)) {
            openRoot(volumes.get(0));
        }
    }

    private void cancelLoadTask(String authority) {
        LoadRootsTask task = loadingTasks.get(authority);
        if (task != null) {
            // Both cancel calls run before the entry is removed; with no task for the authority
            // nothing happens.
            task.cancel(true);
            task.cancelLoad();
            loadingTasks.remove(authority);
        }
    }

    private void cancelAllLoadTasks() {
        // Cancels the task stored under each authority in the provider list.
        for (String authority: StorageUtils.STORAGE_PROVIDER_AUTHORITIES) {
            cancelLoadTask(authority);
        }
    }

    private void refreshControllers() {
        if (pathNavigator != null && directoryController != null) {
            pathNavigator.initNavigator();
            directoryController.observeNavigator();
        }
    }

    /**
     * Both controllers share the history and mode controller set by setStorageDependencies, so
     * that call must come first.
     */
    private void initControllers() {
        directoryController = new DirectoryController(mContext, mainHandler,
                pathHistory, storageManager, loadStateTracker);
        pathNavigator = new PathNavigator(mContext, storageManager, pathHistory,
                new RootsEmptyListener());
    }
    /**
     * A fresh adapter is set each time. If the cache is incomplete, a task starts for each
     * authority not yet loaded, cancelling any earlier one, and results arrive through
     * DataLoadCallback. If everything is cached, the list is applied at once and the first
     * container choice is made.
     */
    private void loadRoots() {
        adapter = new VolumeAdapter(mContext);
        storageListView.setAdapter(adapter);
        if(!LoadStateCache.getInstance().isAllLoaded()) {
            for (String authority : StorageUtils.STORAGE_PROVIDER_AUTHORITIES) {
                if(!LoadStateCache.getInstance().isLoaded(authority)) {
                    cancelLoadTask(authority);
                    Logger.logInfo("directory call load");
                    LoadRootsTask loader = new LoadRootsTask(mContext, loadCallback,
                            authority);
                    loader.executeOnExecutor(FilemanagerApplication.backgroundExecutor);
                    loadingTasks.put(authority, loader);
                }
            }
        }else {
            ArrayList<StorageVolume2> volumes = LoadStateCache.getInstance().getAllLists();
            adapter.setItems(volumes);
            pathNavigator.onPathCountChanged(volumes.size());
            updateRootVisibility(volumes);
        }
    }

    public void setStorageDependencies(ModeController storageInfo,
                                       DirectoryHistory pathList,
                                       ActionCallback loadCallback) {
        this.storageManager = storageInfo;
        this.pathHistory = pathList;
        this.loadStateTracker = loadCallback;
    }

    public void applyOption(SortOrder newOption) {
        directoryController.applySortOrder(newOption);
    }


    /**
     * Only a non-empty saved path is restored, read under the same key onSaveInstanceState writes.
     */
    protected void restoreState(Bundle savedState) {
        CropParams current =
                (CropParams) savedState.getSerializable("current_path_key");
        if (current != null && !TextUtils.isEmpty(current.path)) {
            navigateToStoragePath(current.path);
        }
    }

    /**
     * Uses only the cached external storage volumes and returns if none are cached. A volume
     * matches when the path contains its rootId or starts with its path, and navigateToPath runs
     * for each volume that matches. For a rootId other than "primary", the "/storage/<rootId>"
     * prefix is first replaced by the volume's path. An empty path opens the root only when
     * exactly one volume is cached.
     */
    public void navigateToStoragePath(String fullPath) {
        List<StorageVolume2> volumes = LoadStateCache.getInstance().
                getList("com.android.externalstorage.documents");
        if (volumes == null) return;
        if (!TextUtils.isEmpty(fullPath)) {
            for (StorageVolume2 volume : volumes) {
                if (!fullPath.contains(volume.rootId) &&
                        (volume.path == null || !fullPath.startsWith(volume.path))) {
                    continue;
                } else {
                    if (!"primary".equals(volume.rootId)){
                        fullPath = fullPath.replace("/storage/" + volume.rootId, volume.path);
                    }
                    navigateToPath(volume, fullPath);
                }
            }
        }else {
            if(volumes.size() == 1) {
                StorageVolume2 volume = volumes.get(0);
                openRoot(volume);
            }
        }
    }

    /**
     * A null list is ignored. The navigator is told the volume count before the container choice
     * is made.
     */
    public void onRootsLoaded(List<StorageVolume2> volumes) {
        if (volumes == null) return;
        if (adapter != null) {
            adapter.setItems(volumes);
        }
        pathNavigator.onPathCountChanged(volumes.size());
        if (rootsLoaded) {
            updateListVisibility(volumes);
        } else {
            updateRootVisibility(volumes);
        }
    }

    /**
     * Matches volumes the same way as navigateToStoragePath. When the list is not cached but a
     * load is in progress, roots are loaded synchronously on the calling thread; when it is
     * neither cached nor loading, nothing happens.
     */
    public void navigateToDocumentsPath(String fullPath) {
        List<StorageVolume2> volumes = LoadStateCache.getInstance().getList(
                "com.android.externalstorage.documents");
        if (volumes == null) {
            if (!LoadStateCache.getInstance().isLoading(
                    "com.android.externalstorage.documents")) return;
            volumes = LoadRootsTask.loadRoots(mContext,
                    "com.android.externalstorage.documents");
        }
        if (volumes == null) return;
        if (!TextUtils.isEmpty(fullPath)) {
            for (StorageVolume2 volume : volumes) {
                if (!fullPath.contains(volume.rootId) &&
                        (volume.path == null || !fullPath.startsWith(volume.path))) {
                    continue;
                } else {
                    if (!"primary".equals(volume.rootId)){
                        fullPath = fullPath.replace("/storage/" + volume.rootId, volume.path);
                    }
                    navigateToPath(volume, fullPath);
                }
            }
        }else {
            if(volumes.size() == 1) {
                StorageVolume2 volume = volumes.get(0);
                openRoot(volume);
            }
        }
    }

    public void setPath(String fullPath) {
        directoryController.selectPath(fullPath);
    }

    public void setFullScreen(boolean fullScreen) {
        this.fullScreen = fullScreen;
    }

    public void highlightPath(String filePath) {
        directoryController.onPathSelected(filePath);
    }

    public void setSelectionMode(boolean selecting) {
        directoryController.setLoadEnabled(selecting);
    }

    /**
     * Drops the cached entry and any running task for the authority before starting a new load on
     * the default executor.
     */
    public void reloadRoot(String authority) {
        LoadStateCache.getInstance().invalidate(authority);
        cancelLoadTask(authority);
        LoadRootsTask task = new LoadRootsTask(mContext,
                loadCallback,  authority);
        task.executeOnExecutor(FilemanagerApplication.defaultExecutor);
        loadingTasks.put(authority, task);
    }

    /**
     * Does nothing before the views are bound. True shows the directory list; false clears the
     * history, triggers a load and shows the volume list.
     */
    public void setRootsVisible(boolean isVisible) {
        if (rootsContainer != null && directoryContainer != null) {
            if (isVisible) {
                rootsContainer.setVisibility(View.GONE);
                directoryContainer.setVisibility(View.VISIBLE);
            } else {
                pathHistory.clear();
                loadStateTracker.onAction();
                rootsContainer.setVisibility(View.VISIBLE);
                directoryContainer.setVisibility(View.GONE);
            }
        }
    }

    public void refreshPath() {
        // Moves the current entry to the parent entry.
        pathHistory.setCurrent(pathHistory.getParent());
    }

    public boolean canNavigateBack() {
        return directoryController.canNavigateBack();
    }

    public boolean isActionModeActive() {
        if (directoryController == null) return false;
        return directoryController.isAllSelected();
    }

    public boolean isListVisible() {
        if (directoryContainer == null) return false;
        return directoryContainer.getVisibility() == View.VISIBLE;
    }
    public boolean hasNoRoot() {
        // True when the history has no parent entry.
        return pathHistory.getParent() == null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        // The controllers must exist before setupViews binds views to them, and the navigator is
        // initialised only after binding.
        View rootView = inflater.inflate(R.layout.la_main_directory_fragment, null);
        initControllers();
        setupViews(rootView, fullScreen);
        refreshControllers();
        directoryController.resetAdapter();
        restoreAfterLayout(rootView, savedInstanceState);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        // Stops loading, unregisters the monitor, drops any pending documents reload and cancels
        // the tracked tasks before the view goes away.
        if (directoryController != null) {
            directoryController.stopLoading();
        }
        if (volumeWatcher != null) {
            volumeWatcher.unregister();
        }
        mainHandler.removeCallbacks(documentsReloadTask);
        cancelAllLoadTasks();
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (directoryController != null) {
            directoryController.stopRefreshing();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only the current entry is saved; restoreState rebuilds the rest of the history through
        // navigateToStoragePath.
        if (pathHistory != null && pathHistory.getCurrent() != null) {
            outState.putSerializable("current_path_key", pathHistory.getCurrent());
        }
        super.onSaveInstanceState(outState);
    }

    public boolean isSearching() {
        return directoryController.isInProviderDirectory();
    }

    public void startRefresh() {
        directoryController.saveScrollPosition();
    }

    public void clearSelection() {
        directoryController.showEmptyIfNeeded();
    }

    public void reset() {
        // Schedules a controller reload, then a debounced reload of the documents authority.
        if (directoryController != null) {
            directoryController.scheduleReload();
        }
        scheduleDocumentsReload();
    }

    public void refreshList() {
        directoryController.startRefreshTask();
    }

    public void toggleView() {
        directoryController.onEditModeExited();
    }

    public void notifyDataChanged() {
        directoryController.notifyAdapterChanged();
    }

}
