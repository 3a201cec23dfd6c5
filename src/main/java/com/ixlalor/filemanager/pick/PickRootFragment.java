/*
 * Builds the root list of a file-picking screen: category shortcuts, storage roots and, after a
 * section marker, other apps that can handle the pick intent. Storage roots come from
 * LoadStateCache. When an authority is not yet cached, onResume starts a LoadRootsTask for it, and
 * each task's result callback rebuilds the whole list through reload. Each rebuild picks a default
 * selection, tells the PickCallback to reset, hands the rows to RootItemAdapter and then checks
 * the matching row. Taps report storages or apps to the callback, and a long press on an app opens
 * its system settings page.
 */
package com.ixlalor.filemanager.pick;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.ixlalor.filemanager.FilemanagerApplication;
import com.ixlalor.filemanager.R;
import com.ixlalor.filemanager.item.StorageVolume2;
import com.ixlalor.filemanager.selection.LoadStateCache;
import com.ixlalor.filemanager.task.LoadRootsTask;
import com.ixlalor.filemanager.task.ResultCallback;
import com.ixlalor.filemanager.util.MediaCategories;
import com.ixlalor.filemanager.util.MediaCategories.Category;
import com.ixlalor.filemanager.util.StorageUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PickRootFragment extends Fragment {
    private Context context;

    /**
     * Decides which category rows appear and what the default selection is; it is set only by
     * configure.
     */
    private MediaCategories.Category fileType;
    private PickfileActivity.PickMode pickMode;
    /**
     * Holds the last tapped storage or category, or the default one. resolveSelection replaces it
     * on every rebuild, so a tapped item lasts only until the next reload.
     */
    private StorageVolume2 selectedItem;
    /**
     * The pick intent that installed apps are matched against in addApps; when it is null, no app
     * rows are added.
     */
    private Intent intent;

    private ListView listView;
    private RootItemAdapter adapter;
    private PickCallback listener;

    /**
     * Running loaders keyed by authority. There is at most one per authority, because every start
     * cancels the previous one first.
     */
    private Map<String, LoadRootsTask> loadTasks;
    /**
     * Shared by all loaders. Any one of them finishing rebuilds the full list from the cache, not
     * just its own authority.
     */
    private final RootReloadListener loadCallback = new RootReloadListener();

    public static interface PickCallback {
        void onReset();
        void onItemPicked(StorageVolume2 item);
        void onAppPicked(ResolveInfo info);
    }

    private class RootReloadListener implements ResultCallback {
        @Override
        public void onResult(String key, List<StorageVolume2> list) {
            PickRootFragment.this.reload();
        }
    }

    /**
     * Rows are either StorageVolume2 (categories and storages) or ResolveInfo (apps); the adapter
     * disables section markers, so they never reach this listener.
     */
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
            Object obj = adapter.getAdapter().getItem(position);
            if (obj instanceof StorageVolume2) {
                StorageVolume2 item = (StorageVolume2)obj;
                // Remembering the tap lets getSelectedItem report it until the next reload
                // replaces it.
                PickRootFragment.this.selectedItem = item;
                if (PickRootFragment.this.listener != null)
                    PickRootFragment.this.listener.onItemPicked(item);
            } else if (obj instanceof ResolveInfo) {
                ResolveInfo item = (ResolveInfo)obj;
                if (PickRootFragment.this.listener != null)
                    PickRootFragment.this.listener.onAppPicked(item);
            }
        }
    };

    /**
     * Only app rows react to a long press; returning false for any other row leaves the press
     * unhandled.
     */
    private AdapterView.OnItemLongClickListener itemLongClickListener = new AdapterView.OnItemLongClickListener() {

        @Override
        public boolean onItemLongClick(AdapterView<?> adapter, View view, int position, long id) {
            Object obj = adapter.getAdapter().getItem(position);
            if (obj instanceof ResolveInfo) {
                ResolveInfo item = (ResolveInfo)obj;
                openAppSettings(item);
                return true;
            }
            return false;
        }
    };

    private void openAppSettings(ResolveInfo info) {
        // Opens the platform's app details screen, addressed by a "package" scheme URI whose
        // scheme-specific part is the app's package name.
        Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
        Uri uri = Uri.fromParts("package", info.activityInfo.packageName, null);
        intent.setData(uri);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        startActivity(intent);
    }

    private void initListView(View root) {
        listView = (ListView)root.findViewById(R.id.root_listview);
        // Single choice mode lets syncSelection highlight exactly one row with setItemChecked.
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
    }

    public PickRootFragment() {
        super();
        // The map is created here so the cancel paths work even before any load has started.
        loadTasks = new HashMap<String, LoadRootsTask>();
    }

    /**
     * Must run before the fragment resumes. reload calls listener.onReset and switches on fileType
     * without null checks, and a switch on a null enum throws.
     */
    public void configure(MediaCategories.Category fileType, PickfileActivity.PickMode pickMode, Intent intent,
            PickCallback listener) {
        this.listener = listener;
        this.fileType = fileType;
        this.intent = intent;
        this.pickMode = pickMode;
    }

    /**
     * Forces a fresh load for one authority. Its cache entry is invalidated and any running task
     * for it is cancelled before the new task is started and recorded.
     */
    public void startLoad(String authority) {
        LoadStateCache.getInstance().invalidate(authority);
        cancelLoadTask(authority);

        AsyncTask<Void, ArrayList<StorageVolume2>, ArrayList<StorageVolume2>> loadTask;
        loadTask = new LoadRootsTask(context, loadCallback, authority);
        loadTask.executeOnExecutor(FilemanagerApplication.defaultExecutor);
        loadTasks.put(authority, (LoadRootsTask) loadTask);
    }

    /**
     * cancel(true) stops the AsyncTask with an interrupt, and cancelLoad is the loader's own stop
     * call. Removing the entry keeps the map to live tasks only. An unknown name does nothing.
     */
    private void cancelLoadTask(String name) {
        AsyncTask<Void, ArrayList<StorageVolume2>, ArrayList<StorageVolume2>> task =
                loadTasks.get(name);
        if (task != null) {
            task.cancel(true);
            ((LoadRootsTask)task).cancelLoad();
            loadTasks.remove(name);
        }
    }

    /**
     * Appends every activity that answers the pick intent with the default category. A fixed list
     * of packages is skipped, and so is this app's own package.
     */
    private void addApps(List<Object> result) {
        if (intent == null)
            return;

        PackageManager manager = context.getPackageManager();
        List<ResolveInfo> activities = manager.queryIntentActivities(intent,
            PackageManager.MATCH_DEFAULT_ONLY);

        for (ResolveInfo info : activities) {
            if ("com.google.android.apps.photos".equals(info.activityInfo.packageName))
                continue;
            if ("com.google.android.documentsui".equals(info.activityInfo.packageName))
                continue;
            if ("com.google.android.apps.docs".equals(info.activityInfo.packageName))
                continue;
            if ("com.ixlalor.gallery".equals(info.activityInfo.packageName))
                continue;
            if (context.getPackageName().equals(info.activityInfo.packageName))
                continue;
            if ("com.android.documentsui".equals(info.activityInfo.packageName))
                continue;

            result.add(info);
        }
    }

    /**
     * The marker separates storages from apps. The adapter draws it as a disabled row and gives
     * the row above it a filled divider.
     */
    private void addSection(List<Object> result) {
        SectionMarker marker = new SectionMarker();
        result.add(marker);
    }

    /**
     * Takes all cached roots, drops the ones the isGoogleDriveDocument check flags on their
     * authority, sorts the rest and appends them.
     */
    private void addStorages(List<Object> result) {
        List<StorageVolume2> list = LoadStateCache.getInstance().getAllLists();
        List<StorageVolume2> googleDriveList = new ArrayList<StorageVolume2>();

        for (StorageVolume2 item : list) {
            if (StorageUtils.isGoogleDriveDocument(item.authority))
                googleDriveList.add(item);
        }

        if (googleDriveList.size() > 0)
            list.removeAll(googleDriveList);

        StorageUtils.sortStorageFiles(list);

        result.addAll(list);
    }

    /**
     * Either rebuilds at once from a fully loaded cache, or starts loaders for the missing
     * authorities only and leaves the rebuild to their callbacks.
     */
    private void loadItems() {
        if (LoadStateCache.getInstance().isAllLoaded()) {
            resolveSelection();
            listener.onReset();
            List<Object> result = buildItems();
            adapter.setItems(result);
            syncSelection();
            return;
        }

        for (String authority : StorageUtils.STORAGE_PROVIDER_AUTHORITIES) {
            // Authorities that are already cached are left alone. With three authorities of which
            // one is missing, only one task starts.
            if (!LoadStateCache.getInstance().isLoaded(authority)) {
                cancelLoadTask(authority);
                AsyncTask<Void, ArrayList<StorageVolume2>, ArrayList<StorageVolume2>> loadTask;
                loadTask = new LoadRootsTask(context, loadCallback, authority);
                loadTask.executeOnExecutor(FilemanagerApplication.defaultExecutor);
                loadTasks.put(authority, (LoadRootsTask) loadTask);
            }
        }
    }

    /**
     * Category rows appear only in GetDoc mode (see buildItems). Music adds audio and download,
     * Picture adds picture and download, Video adds video and download, Down adds download only,
     * and All adds picture, audio, video and download. Any other value adds nothing.
     */
    private void addCategories(List<Object> result) {
        StorageVolume2 imageItem = new StorageVolume2();
        imageItem.category = Category.Picture;
        imageItem.title = context.getString(R.string.picture_title);
        imageItem.iconRes = R.drawable.dr_file_picture;
        StorageVolume2 audioItem = new StorageVolume2();
        audioItem.category = Category.Music;
        audioItem.title = context.getString(R.string.audio_title);
        audioItem.iconRes = R.drawable.dr_file_audio;
        StorageVolume2 videoItem = new StorageVolume2();
        videoItem.category = Category.Video;
        videoItem.title = context.getString(R.string.video_title);
        videoItem.iconRes = R.drawable.dr_file_video;
        StorageVolume2 downloadItem = new StorageVolume2();
        downloadItem.category = Category.Down;
        downloadItem.title = context.getString(R.string.download);
        downloadItem.iconRes = R.drawable.dr_file_download;

        switch (fileType) {
        case Music:
            result.add(audioItem);
            break;
        case Picture:
            result.add(imageItem);
            break;
        // There is no break here, so All continues into the Video case and also adds the video
        // row.
        case All:
            result.add(imageItem);
            result.add(audioItem);
        case Video:
            result.add(videoItem);
            break;
        case Down:
            break;
        default:
            // Returning here also skips the download row added after the switch.
            return;
        }
        // Every known category also offers the download folder
        result.add(downloadItem);
    }

    private void setListeners() {
        listView.setOnItemClickListener(itemClickListener);
        listView.setOnItemLongClickListener(itemLongClickListener);
    }

    /**
     * Covers every authority in the provider list, whether or not a task is running for it.
     */
    private void cancelAllLoads() {
        for (String authority : StorageUtils.STORAGE_PROVIDER_AUTHORITIES) {
            cancelLoadTask(authority);
        }
    }

    private void setupAdapter() {
        adapter = new RootItemAdapter(context);
        listView.setAdapter(adapter);
    }

    /**
     * For a single category, builds an entry with the same category as the matching row from
     * addCategories so that syncSelection can check it. For All, it picks the first root after
     * sorting, or null when no roots are cached. Any other value keeps an empty entry.
     */
    private void resolveSelection() {
        selectedItem = new StorageVolume2();
        switch (fileType) {
        case Music:
            selectedItem.category = fileType;
            selectedItem.title = context.getString(R.string.audio_title);
            selectedItem.iconRes = R.drawable.dr_file_audio;
            break;
        case Picture:
            selectedItem.category = fileType;
            selectedItem.title = context.getString(R.string.picture_title);
            selectedItem.iconRes = R.drawable.dr_file_picture;
            break;
        case Video:
            selectedItem.category = fileType;
            selectedItem.title = context.getString(R.string.video_title);
            selectedItem.iconRes = R.drawable.dr_file_video;
            break;
        case Down:
            selectedItem.category = fileType;
            selectedItem.title = context.getString(R.string.download);
            selectedItem.iconRes = R.drawable.dr_file_download;
            break;
        case All:
            List<StorageVolume2> list = LoadStateCache.getInstance().getAllLists();
            StorageUtils.sortStorageFiles(list);
            // With two cached roots, for example, the one sorted first becomes the selection; with
            // none the selection is null.
            selectedItem = list.size() > 0 ? list.get(0) : null;
        default:
            break;
        }
    }

    /**
     * Rows come in this order: categories (GetDoc only), storages, the marker, then apps. The
     * marker is added even when no apps follow.
     */
    private List<Object> buildItems() {
        List<Object> result = new ArrayList<Object>();
        if (pickMode == PickfileActivity.PickMode.GetDoc) {
            addCategories(result);
        }
        addStorages(result);
        addSection(result);
        addApps(result);
        return result;
    }

    public StorageVolume2 getSelectedItem() {
        return selectedItem;
    }

    /**
     * Must run after onCreateView, because it uses the adapter and list view created there.
     */
    public void reload() {
        resolveSelection();
        listener.onReset();
        List<Object> result = buildItems();
        adapter.setItems(result);
        syncSelection();
    }

    /**
     * Checks the first StorageVolume2 row whose category and rootId both match selectedItem, then
     * stops. With no match or a null selection, nothing is checked. Before an adapter exists it
     * returns at once.
     */
    public void syncSelection() {
        if (listView.getAdapter() == null) {
            return;
        }

        for (int i = 0; i < listView.getAdapter().getCount(); i++) {
            Object obj = listView.getAdapter().getItem(i);

            if (obj instanceof StorageVolume2) {
                StorageVolume2 item = (StorageVolume2)obj;
                if (selectedItem != null && item.category == selectedItem.category
                    && item.rootId.equals(selectedItem.rootId)) {
                    listView.setItemChecked(i, true);
                    break;
                }
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Loaders, the adapter and string lookups all use this context, so none of them can run
        // before attach.
        this.context = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
            ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.la_pickfile_root_fragment, null);
        // The order matters: setupAdapter needs the list view that initListView finds, and
        // setListeners attaches to the same view.
        initListView(rootView);
        setupAdapter();
        setListeners();
        return rootView;
    }

    @Override
    public void onDestroyView() {
        // Loaders are cancelled and forgotten together with the view they would refresh.
        cancelAllLoads();
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Loading runs on every resume; when everything is already cached, the list is rebuilt
        // immediately.
        loadItems();
    }
}
