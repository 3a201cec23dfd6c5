/*
 * Hosts a tabbed picker where the user marks files to send: six category tabs for the Picture,
 * Music, Video, Zip, Apk and Doc categories, followed by one tab per storage volume. Every tab
 * shares one SelectionManager and one UpdateListener, so a change in any tab updates the action
 * bar title with the selected count and enables the send item. Storage tabs come from
 * LoadStateCache when the external storage roots are already cached; otherwise a LoadRootsTask
 * loads them and StorageLoadCallback rebuilds the storage pages, adapter and tabs. A
 * ContentObserver on the roots URI repeats that load, and sending copies the selection into
 * FileSelectionSet and opens SendFileActivity.
 */
package com.ixlalor.filemanager.filedash.select;

import app.annotation.GestureTransparent;

import android.app.ActionBar;
import android.content.Intent;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import com.ixlalor.filemanager.FilemanagerApplication;
import com.ixlalor.filemanager.R;
import com.ixlalor.filemanager.base.BaseFragmentActivity;
import com.ixlalor.filemanager.filedash.server.SendFileActivity;
import com.ixlalor.filemanager.item.StorageVolume2;
import com.ixlalor.filemanager.monitor.DirectoryHistory;
import com.ixlalor.filemanager.selection.FileSelectionSet;
import com.ixlalor.filemanager.selection.LoadStateCache;
import com.ixlalor.filemanager.setting.SharePreferenceUtil;
import com.ixlalor.filemanager.share.ShareNetworkUtils;
import com.ixlalor.filemanager.share.transfer.CloseEvent;
import com.ixlalor.filemanager.task.LoadRootsTask;
import com.ixlalor.filemanager.task.ResultCallback;
import com.ixlalor.filemanager.util.DeviceUtils;
import com.ixlalor.filemanager.util.FileOperations;
import com.ixlalor.filemanager.util.MediaCategories;
import com.ixlalor.filemanager.util.StorageUtils;
import com.ixlalor.filemanager.util.SystemUtils;
import com.ixlalor.filemanager.util.TabPagerBinder;
import com.ixlalor.lib.widget.OPTabLayout;
import com.ixlalor.lib.widget.actionbar.Toolbar;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Activity to choose an entity(s) from the current storage and then perform
 * some action on it.
 */
@GestureTransparent(transparentGestureButton = true)
public class SelectFileActivity extends BaseFragmentActivity {
    private static final String TAG = "SelectFileActivity";
    private StorageFragment internalStorageFragment;
    private StorageFragment parallelStorageFragment;
    private StorageFragment externalStorageFragment;
    private SelectPictureFragment pictureFragment;
    private SelectFileFragment musicFragment;
    private SelectFileFragment videoFragment;
    private SelectFileFragment zipFragment;
    private SelectFileFragment apkFragment;
    private SelectFileFragment docFragment;
    private final StorageLoadCallback refreshListener = new StorageLoadCallback();
    private SelectFilePagerAdapter pagerAdapter;
    private OPTabLayout tabLayout;
    private ViewPager viewPager;
    private MenuItem sendMenuItem;
    private SelectionManager selectionSet;
    /**
     * Runs whenever a tab reports a selection change and does nothing until bindViews has fetched
     * the action bar. With 3 selected, send is enabled and the title comes from the plural
     * resource with 3 as both quantity and format argument; with 0, send is disabled.
     */
    private UpdateListener updateListener = new UpdateListener() {
        @Override
        public void onUpdate() {
            if (actionBar != null) {
                int count = selectionSet.getSelected().size();
                setMenuItemEnabled(sendMenuItem, count != 0 ? true : false);
                // A failure to build or set the title is only logged, leaving the previous title
                // in place.
                try {
                    String title = getResources().getQuantityString(R.plurals.select_file_toast, count, count);
                    actionBar
                            .setTitle(title);
                } catch (Exception e) {
                    Log.d(TAG, "onUpdate e = "+e);
                }
            }
        }
    };

    private ActionBar actionBar;
    private int currentPage;
    private LoadRootsTask loadTask;
    private List<TabItem> pages;
    /**
     * Bound to the main looper so observer callbacks and the delayed finish after sending run on
     * the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean markFlag = false;
    private StorageChangeObserver storageObserver;

    /**
     * The observer is created in the constructor so it exists, with its main-thread handler,
     * before onCreate registers it.
     */
    public SelectFileActivity() {
        storageObserver = new StorageChangeObserver(handler, this);
    }

    /**
     * Holds the activity weakly so a registered observer cannot keep a destroyed activity alive.
     */
    private static class StorageChangeObserver extends ContentObserver {

        private WeakReference<SelectFileActivity> activityRef;

        public StorageChangeObserver(Handler handler, SelectFileActivity activity) {
            super(handler);
            activityRef = new WeakReference<SelectFileActivity>(activity);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            // Only changes from the external storage documents authority restart the root loading;
            // other URIs are ignored.
            if (StorageUtils.isExternalStorageDocument(uri.getAuthority())) {
                SelectFileActivity activity = activityRef.get();
                if (activity != null) {
                    activity.startLoadingStorages();
                }
            }
        }
    }

    private void readIntent(Intent intent) {
        // The flag is forwarded to SendFileActivity when sending; a VIEW intent sets it regardless
        // of the extra.
        markFlag = intent.getBooleanExtra("mark_flag", false);
        if (Intent.ACTION_VIEW.equals(intent.getAction())) {
            markFlag = true;
        }
    }

    private void addStorageFragments(FragmentManager fm, FragmentTransaction ft) {
        List<StorageVolume2> volumes = LoadStateCache.getInstance().getList("com.android.externalstorage.documents");
        addStorageFragmentsFor(fm, ft, volumes);
    }

    /**
     * Maps each volume to one of three fragments by rootId: primary to the internal tag, parallel
     * to the parallel tag, and any other id to the external tag. A fragment already registered
     * under that tag, such as one restored after recreation, is reused instead of being added
     * again. Each volume gets a fresh DirectoryHistory plus the shared selection and listener, and
     * its tab is appended after whatever pages already exist.
     */
    private void addStorageFragmentsFor(
            FragmentManager fm, FragmentTransaction ft, List<StorageVolume2> list) {
        for (StorageVolume2 volume : list) {
            if (volume.rootId.equals("primary")) {
                internalStorageFragment = (StorageFragment) fm.findFragmentByTag(
                        "internal_storage_fragment_fd");
                if (internalStorageFragment == null) {
                    internalStorageFragment = new StorageFragment();
                    ft.add(R.id.pager, internalStorageFragment, "internal_storage_fragment_fd");
                }
                internalStorageFragment.attachLoader(volume,
                        new DirectoryHistory(), selectionSet, updateListener);
                pages.add(new TabItem(volume.title, internalStorageFragment));
            } else if (volume.rootId.equals("parallel")) {
                parallelStorageFragment = (StorageFragment) fm.findFragmentByTag(
                        "parallel_storage_fragment_fd");
                if (parallelStorageFragment == null) {
                    parallelStorageFragment = new StorageFragment();
                    ft.add(R.id.pager, parallelStorageFragment,
                            "parallel_storage_fragment_fd");
                }
                parallelStorageFragment.attachLoader(volume,
                        new DirectoryHistory(), selectionSet, updateListener);
                pages.add(new TabItem(volume.title, parallelStorageFragment));
            } else {
                externalStorageFragment = (StorageFragment) fm.findFragmentByTag(
                        "external_storage_fragment_fd");
                if (externalStorageFragment == null) {
                    externalStorageFragment = new StorageFragment();
                    ft.add(R.id.pager, externalStorageFragment,
                            "external_storage_fragment_fd");
                }
                externalStorageFragment.attachLoader(volume,
                        new DirectoryHistory(), selectionSet, updateListener);
                pages.add(new TabItem(volume.title, externalStorageFragment));
            }
        }
    }

    /**
     * Tolerates a null item, since selection updates can arrive before onCreateOptionsMenu has
     * found the send item.
     */
    private void setMenuItemEnabled(MenuItem item, boolean enabled) {
        if (item != null) {
            item.setEnabled(enabled);
        }
    }

    /**
     * Moves the current storage tab up to its parent directory through refreshList; other tab
     * types are left alone. onBackPressed only reaches this when canNavigateBack is true.
     */
    private void reloadCurrentFragment() {
        Fragment currentFragment = pages.get(viewPager.getCurrentItem()).fragment;
        if (currentFragment instanceof StorageFragment) {
            ((StorageFragment) currentFragment).refreshList();
        }
    }

    /**
     * Cancel AsyncTask for loading.
     */
    private void cancelLoadTask() {
        if (loadTask != null) {
            // cancel(true) allows a running load to be interrupted, and clearing the field makes a
            // repeated call a no-op.
            loadTask.cancel(true);
            loadTask = null;
        }
    }

    private void bindViews() {
        viewPager = (ViewPager) findViewById(R.id.pager);
        tabLayout = (OPTabLayout) findViewById(R.id.tabs);
        // The selection manager and page list are created here, so bindViews must run before
        // setupPages and setupAdapter use them.
        selectionSet = new SelectionManager();
        actionBar = getActionBar();
        pages = new ArrayList<>();
    }

    private void configureActionBar() {
        if (actionBar != null) {
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_TITLE
                    | ActionBar.DISPLAY_HOME_AS_UP);
        }
    }

    /**
     * Builds every page in one transaction: each category fragment is found by tag or added to the
     * pager container, given the shared selection and listener, and appended to pages in a fixed
     * order. Storage pages are added now only when the roots are cached; otherwise they arrive
     * later through StorageLoadCallback.
     */
    private void setupPages() {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        pages.clear();
        pictureFragment = (SelectPictureFragment) fm.findFragmentByTag("picture_fragment_fd");
        if (pictureFragment == null) {
            pictureFragment = new SelectPictureFragment();
            ft.add(R.id.pager, pictureFragment, "picture_fragment_fd");
        }
        pictureFragment.setSelection(selectionSet, updateListener);
        pages.add(new TabItem(getString(MediaCategories.getTitleRes(MediaCategories.Category.Picture)),
                pictureFragment));
        musicFragment = (SelectFileFragment) fm.findFragmentByTag("music_fragment_fd");
        if (musicFragment == null) {
            musicFragment = new SelectFileFragment();
            ft.add(R.id.pager, musicFragment, "music_fragment_fd");
        }
        musicFragment.setup(selectionSet, MediaCategories.Category.Music, updateListener);
        pages.add(new TabItem(getString(MediaCategories.getTitleRes(MediaCategories.Category.Music)),
                musicFragment));

        videoFragment = (SelectFileFragment) fm.findFragmentByTag("video_fragment_fd");
        if (videoFragment == null) {
            videoFragment = new SelectFileFragment();
            ft.add(R.id.pager, videoFragment, "video_fragment_fd");
        }
        videoFragment.setup(selectionSet, MediaCategories.Category.Video, updateListener);
        pages.add(new TabItem(getString(MediaCategories.getTitleRes(MediaCategories.Category.Video)),
                videoFragment));

        zipFragment = (SelectFileFragment) fm.findFragmentByTag("compress_fragment_fd");
        if (zipFragment == null) {
            zipFragment = new SelectFileFragment();
            ft.add(R.id.pager, zipFragment, "compress_fragment_fd");
        }
        zipFragment.setup(selectionSet, MediaCategories.Category.Zip, updateListener);
        pages.add(new TabItem(getString(MediaCategories.getTitleRes(MediaCategories.Category.Zip)),
                zipFragment));

        apkFragment = (SelectFileFragment) fm.findFragmentByTag("apk_fragment_fd");
        if (apkFragment == null) {
            apkFragment = new SelectFileFragment();
            ft.add(R.id.pager, apkFragment, "apk_fragment_fd");
        }
        apkFragment.setup(selectionSet, MediaCategories.Category.Apk, updateListener);
        pages.add(new TabItem(getString(MediaCategories.getTitleRes(MediaCategories.Category.Apk)),
                apkFragment));

        docFragment = (SelectFileFragment) fm.findFragmentByTag("document_fragment_fd");
        if (docFragment == null) {
            docFragment = new SelectFileFragment();
            ft.add(R.id.pager, docFragment, "document_fragment_fd");
        }
        docFragment.setup(selectionSet, MediaCategories.Category.Doc, updateListener);
        pages.add(new TabItem(getString(MediaCategories.getTitleRes(MediaCategories.Category.Doc)),
                docFragment));
        if (LoadStateCache.getInstance().isLoaded("com.android.externalstorage.documents")) {
            addStorageFragments(fm, ft);
        } else {
            startLoadingStorages();
        }

        // Every page fragment, category and storage alike, starts hidden in this transaction.
        for (TabItem page : pages) {
            ft.hide(page.fragment);
        }
        ft.commitAllowingStateLoss();
        // Executing the transaction at once makes the fragments exist before setupAdapter hands
        // the pages to the pager.
        fm.executePendingTransactions();
    }

    private void setupTabs() {
        // Tab text for each position is read from pages, so pages must be complete before this
        // binding runs.
        TabPagerBinder.setupWithViewPager(tabLayout, viewPager, (pos, tab) -> tab.setText(pages.get(pos).title));
    }

    private void setupAdapter() {
        pagerAdapter = new SelectFilePagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        pagerAdapter.setItems(pages);
    }

    /**
     * True only when the current tab is a storage fragment that has a parent directory to return
     * to; on any category tab back closes the activity.
     */
    private boolean canNavigateBack() {
        Fragment fragment = pages.get(viewPager.getCurrentItem()).fragment;
        if (fragment instanceof StorageFragment) {
            return !((StorageFragment) fragment).hasNoSelection();
        } else {
            return false;
        }
    }

    private void requestPermissions() {
        for (String authority : StorageUtils.STORAGE_PROVIDER_AUTHORITIES) {
            SystemUtils.isProviderAvailable(this, authority);
        }
    }

    /**
     * Start AsyncTask for loading external storages.
     */
    private void startLoadingStorages() {
        // Any earlier load is cancelled first, so at most one root loading task is tracked at a
        // time.
        cancelLoadTask();
        loadTask = new LoadRootsTask(this, refreshListener, "com.android.externalstorage.documents");
        loadTask.executeOnExecutor(FilemanagerApplication.backgroundExecutor);
    }

    private void sendSelectedFiles() {
        // Each selected path is turned into an item and toggled in the FileSelectionSet singleton
        // before the send screen starts.
        for (String path : selectionSet.getSelected()) {
            FileSelectionSet.getInstance().toggle(FileOperations.createItemFromPath(path));
        }
        Intent intentSend = new Intent(this, SendFileActivity.class);
        if (markFlag) {
            intentSend.putExtra("mark_flag", true);
        }
        // If a SendFileActivity is already in the task, CLEAR_TOP removes the activities above it
        // instead of stacking another copy.
        intentSend.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intentSend);
        // The picker finishes 200 ms after starting the send screen rather than at once.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        }, 200);
    }

    private void releaseResources() {

    }

    /**
     * Rebuilds only the storage tabs from the cached volume list: storage entries are dropped from
     * pages and re-added after the category pages, and the remembered tab index is clamped to the
     * new size. For example, with six category tabs plus internal and external storage, viewing
     * index 7 and then losing the external volume leaves seven pages, so currentPage becomes 6.
     * The transaction is committed here but not executed immediately.
     */
    public void reloadStorageFragments() {
        final FragmentManager fm = getSupportFragmentManager();
        final FragmentTransaction ft = fm.beginTransaction();
        List<StorageVolume2> volumes = LoadStateCache.getInstance().getList(
                "com.android.externalstorage.documents");
        currentPage = viewPager.getCurrentItem();
        // Removal goes through the iterator because removing from pages inside a for-each loop
        // would throw ConcurrentModificationException.
        Iterator<TabItem> iter = pages.iterator();
        while(iter.hasNext()){
            TabItem item = iter.next();
            if (item.fragment instanceof StorageFragment){
                iter.remove();
            }
        }

        addStorageFragmentsFor(fm, ft, volumes);
        ft.commitAllowingStateLoss();
        if(currentPage > (pages.size() -1)){
            currentPage = pages.size() -1;
        }
    }

    @Override
    public void onBackPressed() {
        // Back first walks up a storage tab's directories; the activity closes only when the
        // current tab has nowhere to go up.
        if (canNavigateBack()) {
            reloadCurrentFragment();
        } else {
            finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.la_select_activity);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setActionBar(toolbar);
        if (getIntent() != null) {
            readIntent(getIntent());
        }
        // Order matters: bindViews creates the selection and page list, setupPages fills pages,
        // setupAdapter gives them to the pager, and setupTabs names the tabs from that same list.
        bindViews();
        setupPages();
        requestPermissions();

        setupAdapter();
        setupTabs();
        configureActionBar();
        // Registers for CloseEvent delivery; the matching unregister happens in onDestroy.
        EventBus.getDefault().register(SelectFileActivity.this);
        // Passing true also delivers changes for URIs below the roots URI, which the observer then
        // filters by authority.
        getContentResolver().registerContentObserver(
                DocumentsContract.buildRootsUri("com.android.externalstorage.documents"),
                true, storageObserver);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.me_selectfile_activity, menu);
        sendMenuItem = menu.findItem(R.id.actionbar_send);
        // Send starts disabled; updateListener enables it once the selection count is nonzero.
        setMenuItemEnabled(sendMenuItem, false);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        releaseResources();
        // The observer and load task are released here so neither calls back into a destroyed
        // activity.
        getContentResolver().unregisterContentObserver(storageObserver);
        cancelLoadTask();
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(CloseEvent event) {
        // Only CloseEvents of type 1 close this picker; other types are ignored.
        if (event.type == 1) {
            finish();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.actionbar_send:
                // Airplane mode blocks sending with a warning. With the Wi-Fi hotspot on and the
                // share service not running, a confirmation dialog runs sendSelectedFiles unless
                // that confirmation has been turned off in preferences; every other case sends
                // right away.
                if (SystemUtils.isAirplaneModeOn(this)) {
                    DeviceUtils.showAirplaneModeWarning(this);
                } else if (DeviceUtils.isWifiApEnabled(this)) {
                    if(!ShareNetworkUtils.isServiceRunning(this)){
                        if(!SharePreferenceUtil.isNotShowFileDashConfirm(this)){
                            DeviceUtils.showOpenFileDialog(this, () -> sendSelectedFiles());
                        } else {
                            sendSelectedFiles();
                        }
                    } else {
                        sendSelectedFiles();
                    }
                } else {
                    sendSelectedFiles();
                }
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    public interface UpdateListener {
        void onUpdate();
    }

    /**
     * Receives the loaded roots but reads the volumes back from LoadStateCache inside
     * reloadStorageFragments. The old tab listeners are cleared before setupTabs binds new ones,
     * and the pager returns to the remembered, clamped page.
     */
    private class StorageLoadCallback implements ResultCallback {
        @Override
        public void onResult(String storageAuthority, List<StorageVolume2> volumes) {
            reloadStorageFragments();

            TabPagerBinder.clearListeners(tabLayout, viewPager);
            pagerAdapter.setItems(pages);
            setupTabs();
            viewPager.setCurrentItem(currentPage);
        }
    }
}
