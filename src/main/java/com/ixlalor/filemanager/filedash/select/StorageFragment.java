/*
 * Shows one storage volume as a browsable directory list with a breadcrumb, sharing the activity's
 * selection. The activity supplies the volume, history and listener through attachLoader, which
 * can come before or after onCreateView; whichever comes second performs setup, with pendingView
 * holding an inflated view that is still waiting for a history. Setup builds a DirectoryPresenter
 * and a PathNavigator over the same DirectoryHistory, binds them to the view, registers their
 * listeners and a PackageMonitor, and finally moves the history to the volume root.
 */
package com.ixlalor.filemanager.filedash.select;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ixlalor.filemanager.R;
import com.ixlalor.filemanager.item.CropParams;
import com.ixlalor.filemanager.item.StorageVolume2;
import com.ixlalor.filemanager.monitor.DirectoryHistory;
import com.ixlalor.filemanager.monitor.PackageMonitor;
import com.ixlalor.filemanager.util.FragmentTracker;

/**
 * Fragment for content pane.
 */
public class StorageFragment extends Fragment {

    private StorageVolume2 pageInfo;
    private Context context;
    private PackageMonitor loadingTask;
    private final Handler handler = new Handler(Looper.getMainLooper());

    private DirectoryPresenter listController;
    private PathNavigator pathNavigator;
    private SelectionManager selectionSet;
    private DirectoryHistory loader;
    private SelectFileActivity.UpdateListener updateListener;
    private View pendingView;
    /**
     * Keeps attachLoader from running setup again once it has already happened.
     */
    private boolean initialized = false;

    private void bindViews(View fragmentRootView) {
        listController.bindViews(fragmentRootView);
        pathNavigator.bindViews(fragmentRootView);
        listController.initAdapter();
    }

    private void startLoading() {
        if (listController != null) {
            listController.registerListeners();
        }
        pathNavigator.registerListener();
        // Package changes reported by the monitor schedule a delayed list refresh through
        // onDataChanged.
        loadingTask = new PackageMonitor(context, handler, this::onDataChanged);
        loadingTask.register();
    }

    public void refreshList() {
        // Moves the history to its parent directory rather than reloading the current one; the
        // activity uses this for back navigation.
        loader.setCurrent(loader.getParent());
    }

    public boolean hasNoSelection() {
        // True when the history has no parent, meaning the list is at the volume root.
        return loader.getParent() == null;
    }

    public void onDataChanged() {
        if (listController != null) {
            listController.postRefreshDelayed();
        }
    }

    private void applyState() {
        if (pathNavigator != null) {
            pathNavigator.setPathState(pageInfo);
        }
        // Setting the root last makes the first directory change reach the listeners registered in
        // startLoading.
        loader.setCurrent(new CropParams(pageInfo.authority, pageInfo.documentId, pageInfo.path, pageInfo.title));
    }

    private void createControllers() {
        this.listController = new DirectoryPresenter(context, loader, selectionSet, updateListener);
        this.pathNavigator = new PathNavigator(context, loader);
    }

    public void attachLoader(
            StorageVolume2 pageInfo, DirectoryHistory history, SelectionManager selectionSet, SelectFileActivity.UpdateListener updateListener) {
        this.loader = history;
        // Each attach starts the history empty, so no path from an earlier volume survives.
        history.clear();
        this.pageInfo = pageInfo;
        this.selectionSet = selectionSet;
        this.updateListener = updateListener;
        // Completes the setup that onCreateView deferred because the view existed before any
        // history was attached.
        if (!initialized && pendingView != null) {
            createControllers();
            bindViews(pendingView);
            startLoading();
            applyState();
            initialized = true;
            pendingView = null;
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.context = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View fragmentRootView = inflater.inflate(R.layout.la_select_directory_fragment, null);
        if (loader != null) {
            createControllers();
            bindViews(fragmentRootView);
            startLoading();
            applyState();
            pendingView = null;
            initialized = true;
        } else {
            // No history yet, so the view is kept and setup waits for attachLoader.
            pendingView = fragmentRootView;
        }
        return fragmentRootView;
    }

    @Override
    public void onDestroyView() {
        if (listController != null) {
            // Stops the presenter and unregisters the package monitor so neither keeps working
            // against a destroyed view.
            listController.stopLoading();
        }
        if (loadingTask != null) {
            loadingTask.unregister();
        }
        super.onDestroyView();
        FragmentTracker.untrack(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (listController != null) {
            listController.stopRefreshing();
        }
    }
}
