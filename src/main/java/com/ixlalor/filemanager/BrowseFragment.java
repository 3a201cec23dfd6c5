/*
 * Builds the home browse screen: it inflates one of two layouts, hides sections based on feature
 * and user checks, and runs background loads that fill the category tiles and the storage details.
 * onAttach creates the category panel and the storage detail controller before onCreateView, which
 * binds the views and posts loadData so loading starts after the view is laid out. Three kinds of
 * loaders share categoryCallback: per-category FileLoadManager instances kept in loaderMap, a
 * download-list task and a favorite task. A root-loading task reports to favoriteCallback, which
 * then restarts the favorite task. The CategoryCache and LoadStateCache singletons decide what
 * still needs loading, and onDestroyView cancels every task and pending runnable.
 */
package com.ixlalor.filemanager;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.ConstraintSet;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ixlalor.filemanager.item.FileItem;
import com.ixlalor.filemanager.item.StorageVolume2;
import com.ixlalor.filemanager.scan.AppScanner;
import com.ixlalor.filemanager.selection.CategoryCache;
import com.ixlalor.filemanager.selection.LoadStateCache;
import com.ixlalor.filemanager.storagedetail.StorageDetailView;
import com.ixlalor.filemanager.task.DownloadListTask;
import com.ixlalor.filemanager.task.FavoriteLoadTask;
import com.ixlalor.filemanager.task.FileLoadManager;
import com.ixlalor.filemanager.task.LoadListener;
import com.ixlalor.filemanager.task.LoadRootsTask;
import com.ixlalor.filemanager.task.ResultCallback;
import com.ixlalor.filemanager.util.FeatureStubs;
import com.ixlalor.filemanager.util.MediaCategories.Category;
import com.ixlalor.filemanager.util.MediaCategories;
import com.ixlalor.filemanager.util.StorageUtils;
import com.ixlalor.filemanager.util.SystemUtils;
import com.ixlalor.filemanager.view.FixBugSwipeRefreshLayout;
import com.ixlalor.filemanager.view.SpringScrollView;
import com.ixlalor.filemanager.view.design.CategoryItemViewSquare;
import com.ixlalor.smart.ui.util.AppConstants;
import com.ixlalor.smart.ui.util.SystemInfoUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BrowseFragment extends Fragment {
    /**
     * Set in onAttach. It is passed to every task and loader, and postInit casts it to Activity to
     * check whether the host is still alive.
     */
    private Context hostActivity;
    private LoadRootsTask externalStorageTask;
    /**
     * Holds at most one loader per category. An existing loader is cancelled before it is replaced
     * or removed, so a stale loader cannot keep delivering results.
     */
    private Map<Category, FileLoadManager> loaderMap = new HashMap<>();
    /**
     * Bound to the main looper, so the delayed runnables below run on the UI thread and may touch
     * views.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable refreshRunnable = () -> reloadAll();
    /**
     * Ends the pull-to-refresh spinner five seconds after a pull, unless CategoryCallback has
     * already ended it once every category finished.
     */
    private final Runnable stopRefreshRunnable = () -> this.refreshLayout.setRefreshing(false);
    /**
     * Created in onAttach. setupViews and startLoading dereference it, so neither may run before
     * attachment.
     */
    private FileCategoryPanel sectionController = null;
    private StorageDetailView storageDetail = null;
    private final CategoryCallback categoryCallback = new CategoryCallback(this);
    private final FavoriteCallback favoriteCallback = new FavoriteCallback(this);
    /**
     * Guards startLoading so the panel and detail refresh run once until the flag is cleared,
     * which happens in onPause and in loadData when roots are already loaded.
     */
    private boolean loadRequested = false;
    private SwipeRefreshLayout refreshLayout = null;
    private FavoriteLoadTask favoriteTask = null;
    private DownloadListTask downloadTask = null;
    /**
     * Uses the application context, so the scan holds no reference to the activity.
     */
    private final Runnable scanRunnable = new Runnable() {
        @Override
        public void run() {
            AppScanner.getInstance().scanAppDirs(BrowseFragment.this.hostActivity.getApplicationContext());
        }
    };

    public static BrowseFragment newInstance() {
        return new BrowseFragment();
    }

    /**
     * Scales densityDpi by the font scale and divides by the density factor, then maps the result
     * to a tile height ratio. For example, fontScale 1.0, densityDpi 480 and density 3.0 give 160,
     * which is not above 180, so the result is "H, 1:1". Font scale 1.5 gives 240, which is above
     * 220, so the result is "H, 1:1.32".
     */
    private String computeRatio() {
        Configuration configuration = getResources().getConfiguration();
        float destiny = getResources().getDisplayMetrics().density;
        float density = (configuration.fontScale * configuration.densityDpi) / destiny;
        return Float.compare(density, 220.0f) > 0 ? "H, 1:1.32" : Float.compare(density, 180.0f) > 0 ? "H, 1:1.16" : "H, 1:1";
    }

    /**
     * Marks the external storage roots as stale first so the restarted task is not skipped by
     * cached state. Any other authority is ignored.
     */
    public void onExternalStorageChanged(String authority) {
        if (StorageUtils.isExternalStorageDocument(authority)) {
            LoadStateCache.getInstance().invalidate("com.android.externalstorage.documents");
            startExternalStorageTask();
        }
    }

    /**
     * Applies the computed ratio to every CategoryItemViewSquare directly inside the constraint
     * layout and leaves other children unchanged. It requires sectionController, which onAttach
     * creates.
     */
    private void setupViews(View view) {
        ConstraintLayout constraintLayout = (ConstraintLayout) view.findViewById(R.id.classificationConstraintLayout);
        ConstraintSet constraintSet = new ConstraintSet();
        constraintSet.clone(constraintLayout);
        String streRadio = computeRatio();
        for (int i = 0; i < constraintLayout.getChildCount(); i++) {
            View child = constraintLayout.getChildAt(i);
            if (child instanceof CategoryItemViewSquare) {
                constraintSet.setDimensionRatio(child.getId(), streRadio);
            }
        }
        constraintSet.applyTo(constraintLayout);
        this.refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_layout);
        this.sectionController.bindViews(view);
        if (getDetailController() != null) {
            getDetailController().bindViews(view);
        }
        SpringScrollView scrollView = (SpringScrollView) view.findViewById(R.id.scrollview);
        // The custom refresh layout takes the scroll view as its over-scroll child. Otherwise the
        // scroll view itself is switched to nested over-scroll.
        if (this.refreshLayout instanceof FixBugSwipeRefreshLayout) {
            ((FixBugSwipeRefreshLayout) this.refreshLayout).setOverScrollChild(scrollView);
        } else {
            scrollView.setOverScrollNested(true);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            scrollView.setEdgeEffectColor(16777215);
        }
    }

    /**
     * Defers the first load until the view's message queue runs, and skips it when the host
     * activity is missing, destroyed or finishing.
     */
    private void postInit(final View view) {
        view.post(() -> {
            Activity activity = (Activity) this.hostActivity;
            if (activity == null || activity.isDestroyed() || activity.isFinishing()) {
                return;
            }
            loadData();
            applyRefreshColors();
            setupRefresh();
        });
    }

    /**
     * A pull reloads everything at once, queues the app-directory scan 400 ms later and guarantees
     * the spinner stops within five seconds.
     */
    private void setupRefresh() {
        this.refreshLayout.setOnRefreshListener(() -> {
            reloadAll();
            scheduleScan();
            stopRefreshDelayed();
        });
        if (getDetailController() != null) {
            getDetailController().setupClickListeners();
        }
    }

    private void clearLoaders() {
        for (Category c : MediaCategories.categories) {
            removeLoader(c);
        }
    }

    /**
     * Cancels through both the interrupting cancel and the task's own cancel, then drops the
     * reference so a later start begins fresh.
     */
    private void cancelDownloadTask() {
        if (this.downloadTask != null) {
            this.downloadTask.cancel(true);
            this.downloadTask.cancel();
            this.downloadTask = null;
        }
    }

    private void cancelFavoriteTask() {
        if (this.favoriteTask != null) {
            this.favoriteTask.cancel(true);
            this.favoriteTask.cancel();
            this.favoriteTask = null;
        }
    }

    private void cancelExternalStorageTask() {
        if (this.externalStorageTask != null) {
            this.externalStorageTask.cancel(true);
            this.externalStorageTask = null;
        }
    }

    /**
     * Cancels the loader before removing it from the map. A category with no loader is a no-op.
     */
    private void removeLoader(Category category) {
        FileLoadManager loader = this.loaderMap.get(category);
        if (loader != null) {
            loader.cancelAll();
            this.loaderMap.remove(category);
        }
    }

    /**
     * When external storage roots are not loaded yet, only the roots task starts here, and its
     * callback later starts the favorite task. When the roots are cached, the panels refresh at
     * once. Categories are then loaded only where the cache reports them missing.
     */
    private void loadData() {
        if (!LoadStateCache.getInstance().isLoaded("com.android.externalstorage.documents")) {
            startExternalStorageTask();
        } else {
            this.loadRequested = false;
            startLoading();
            if (!CategoryCache.getInstance().isLoaded(Category.Favorite)) {
                startFavoriteTask();
            }
        }
        if (!CategoryCache.getInstance().isAllLoaded()) {
            for (Category category : MediaCategories.categories) {
                // Category.All has no loader of its own; its tile is refreshed by CategoryCallback
                // once every other category reports loaded.
                if (category != Category.All && !CategoryCache.getInstance().isLoaded(category)) {
                    removeLoader(category);
                    this.loaderMap.put(category, new FileLoadManager(this.hostActivity, category));
                    this.loaderMap.get(category).loadFiles(this.categoryCallback, null, false);
                }
            }
        }
        if (!CategoryCache.getInstance().isLoaded(Category.Down)) {
            startDownloadTask();
        }
    }

    /**
     * Cancels any previous download task first, so at most one is in flight and only its results
     * reach the callback.
     */
    private void startDownloadTask() {
        cancelDownloadTask();
        this.downloadTask = new DownloadListTask(this.hostActivity, this.categoryCallback, false);
        this.downloadTask.executeOnExecutor(FilemanagerApplication.defaultExecutor, new Void[0]);
    }

    /**
     * Public because FavoriteCallback chains it after roots load. Each call cancels the previous
     * favorite task.
     */
    public void startFavoriteTask() {
        cancelFavoriteTask();
        this.favoriteTask = new FavoriteLoadTask(this.hostActivity, this.categoryCallback);
        this.favoriteTask.executeOnExecutor(FilemanagerApplication.defaultExecutor, new Void[0]);
    }

    private void startExternalStorageTask() {
        cancelExternalStorageTask();
        // Runs on the background pool, apart from the default pool used for category, download and
        // favorite work.
        this.externalStorageTask = new LoadRootsTask(this.hostActivity, this.favoriteCallback, "com.android.externalstorage.documents");
        this.externalStorageTask.executeOnExecutor(FilemanagerApplication.backgroundExecutor, new Void[0]);
    }

    /**
     * Chooses the reduced layout when the feature check is disabled and hides its large section.
     * The safe box and cloud sections are hidden separately when their own checks fail. Inflating
     * with a null parent means the root's XML layout params are not applied.
     */
    private View inflateLayout(LayoutInflater inflater) {
        View layout;
        Context context = inflater.getContext();
        boolean isProposal = SystemInfoUtils.isFeatureDisabled(context);
        if (isProposal) {
            layout = inflater.inflate(R.layout.la_main_browse_frament_proposal, null);
            View largeSection = layout.findViewById(R.id.large_container);
            largeSection.setVisibility(View.GONE);
        } else {
            layout = inflater.inflate(R.layout.la_main_browse_frament, null);
        }
        if (!SystemUtils.refreshSafeBoxState(this.hostActivity)) {
            layout.findViewById(R.id.safe_container).setVisibility(View.GONE);
        }
        if (!FeatureStubs.isFeatureEnabled(this.hostActivity) || !SystemUtils.isOwnerUser()) {
            layout.findViewById(R.id.cloud_belrafen).setVisibility(View.GONE);
        }
        return layout;
    }

    /**
     * Refreshes the category panel and detail controller at most once per request cycle. onResume
     * calls it on every resume, but after the first call it returns immediately until the flag is
     * reset.
     */
    public void startLoading() {
        if (!this.loadRequested) {
            this.loadRequested = true;
            this.sectionController.refreshAll();
            if (getDetailController() != null) {
                getDetailController().refresh();
            }
        }
    }

    /**
     * Returns the StorageStatus created in onAttach. Only when that is null does it fall back to
     * the HomePageActivity's controller, and it may still return null, so callers check.
     */
    public StorageDetailView getDetailController() {
        if (this.storageDetail == null) {
            FragmentActivity activity = getActivity();
            if (activity instanceof HomePageActivity) {
                this.storageDetail = ((HomePageActivity) activity).getController();
            }
        }
        return this.storageDetail;
    }

    protected void applyRefreshColors() {
        this.refreshLayout.setColorSchemeResources(AppConstants.HOLO_COLORS);
    }

    /**
     * Uses the Activity overload so the host is captured as an Activity, which postInit later
     * casts back.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.hostActivity = activity;
        this.sectionController = new FileCategoryPanel(activity);
        this.storageDetail = new StorageStatus(this.hostActivity);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflateLayout(inflater);
        setupViews(view);
        postInit(view);
        return view;
    }

    /**
     * Cancels loaders, tasks and queued runnables before the view goes away, so no callback or
     * delayed reload runs against released views.
     */
    @Override
    public void onDestroyView() {
        clearLoaders();
        cancelDownloadTask();
        cancelFavoriteTask();
        cancelExternalStorageTask();
        cancelPendingCallbacks();
        this.loaderMap.clear();
        this.refreshLayout.setRefreshing(false);
        super.onDestroyView();
    }

    /**
     * Clears the flag so the next onResume refreshes the panels again, and stops any spinner left
     * running.
     */
    @Override
    public void onPause() {
        super.onPause();
        this.loadRequested = false;
        this.refreshLayout.setRefreshing(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        startLoading();
    }

    /**
     * The recent-files list in the shared cache is emptied each time the fragment stops.
     */
    @Override
    public void onStop() {
        super.onStop();
        CategoryCache.getInstance().getRecentFiles().clear();
    }

    private void cancelPendingCallbacks() {
        this.handler.removeCallbacks(this.refreshRunnable);
        this.handler.removeCallbacks(this.scanRunnable);
        this.handler.removeCallbacks(this.stopRefreshRunnable);
    }

    /**
     * Debounces external reload requests: several calls within 400 ms collapse into one reloadAll.
     */
    public void scheduleReload() {
        this.handler.removeCallbacks(this.refreshRunnable);
        this.handler.postDelayed(this.refreshRunnable, 400L);
    }

    protected void stopRefreshDelayed() {
        this.handler.postDelayed(this.stopRefreshRunnable, 5000L);
    }

    private void scheduleScan() {
        this.handler.removeCallbacks(this.scanRunnable);
        this.handler.postDelayed(this.scanRunnable, 400L);
    }

    /**
     * Notifies the cache that data changed, then restarts a loader for every category except All.
     * It also invalidates and restarts the download list and the external storage roots, whose
     * callback in turn restarts favorites.
     */
    private void reloadAll() {
        CategoryCache.getInstance().onChanged();
        clearLoaders();
        for (Category c : MediaCategories.categories) {
            if (c != Category.All) {
                this.loaderMap.put(c, new FileLoadManager(this.hostActivity, c));
                this.loaderMap.get(c).loadFiles(this.categoryCallback, null, false);
            }
        }
        CategoryCache.getInstance().invalidate(Category.Down);
        startDownloadTask();
        LoadStateCache.getInstance().invalidate("com.android.externalstorage.documents");
        startExternalStorageTask();
    }

    /**
     * Holds the fragment weakly, so a running task does not keep a destroyed fragment alive.
     * Results arriving after collection, or before the panel exists, are dropped.
     */
    private static class CategoryCallback implements LoadListener {
        WeakReference<BrowseFragment> fragmentRef;

        public CategoryCallback(BrowseFragment fragment) {
            this.fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void onLoadFinished(Category category, ArrayList<FileItem> list, String from, boolean hasMore) {
            BrowseFragment fragment = this.fragmentRef.get();
            if (fragment != null && fragment.sectionController != null) {
                fragment.sectionController.refreshCategory(category);
                // Only after the last category finishes are the volumes refreshed, the All tile
                // redrawn and the spinner stopped.
                if (CategoryCache.getInstance().isAllLoaded()) {
                    if (fragment.getDetailController() != null) {
                        fragment.getDetailController().updateVolumes(null);
                    }
                    fragment.sectionController.refreshCategory(Category.All);
                    fragment.refreshLayout.setRefreshing(false);
                }
            }
        }
    }

    /**
     * Reacts only to results for the external storage authority. It pushes the volumes to the
     * detail view, then invalidates and reloads favorites, since those depend on the roots.
     */
    private static class FavoriteCallback implements ResultCallback {
        WeakReference<BrowseFragment> fragmentRef;

        public FavoriteCallback(BrowseFragment fragment) {
            this.fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void onResult(String from, List<StorageVolume2> result) {
            BrowseFragment fragment = this.fragmentRef.get();
            if (fragment != null && StorageUtils.isExternalStorageDocument(from)) {
                if (fragment.getDetailController() != null) {
                    fragment.getDetailController().updateVolumes(result);
                }
                CategoryCache.getInstance().invalidate(Category.Favorite);
                fragment.startFavoriteTask();
            }
        }
    }
}
