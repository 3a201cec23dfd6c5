/*
 * A fragment that hosts the picker's directory browser, wiring a PickDirectoryController and a
 * PathNavigationBar to a shared DirectoryHistory and registering a package monitor that redraws
 * the list. setDependencies must be called before the view is created, because the controllers
 * receive navigator and mode at that point. A directory given before the view exists is stored and
 * applied in onCreateView; one given afterwards is applied at once.
 */
package com.ixlalor.filemanager.pick;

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
import com.ixlalor.filemanager.util.MediaCategories.Category;
import com.ixlalor.filemanager.util.SortOrder;

public class PickDirectoryFragment extends Fragment {

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private PickDirectoryController controller;
    private PathNavigationBar pathBar;
    private PackageMonitor refreshScheduler;
    /**
     * True from createControllers until onDestroyView. It tells setDirectory whether the
     * controllers exist yet.
     */
    private boolean viewReady = false;

    private DirectoryHistory navigator;
    private StorageVolume2 currentDirectory;
    private Context context;
    private Category mode;

    private void setupViews(View root) {
        controller.bindViews(root);
        pathBar.bindViews(root);
        controller.createAdapter();
    }

    /**
     * Sets the path bar root and then makes the volume the history's current directory.
     */
    private void applyDirectory(StorageVolume2 currentDir) {
        pathBar.setRoot(currentDir);
        navigator.setCurrent(new CropParams(currentDir.authority, currentDir.documentId, currentDir.path,
                currentDir.title));
    }

    private void startObserving() {
        controller.bindListeners();
        pathBar.attachRefreshListener();
        refreshScheduler = new PackageMonitor(context, mainHandler,
                new PackageMonitor.PackageChangeListener() {
                    @Override
                    public void onPackageChanged() {
                        notifyDataChanged();
                    }
                });
        refreshScheduler.register();
    }

    private void applyCurrentDirectory() {
        if (currentDirectory != null) {
            applyDirectory(currentDirectory);
        }
    }

    private void createControllers() {
        viewReady = true;
        controller = new PickDirectoryController(context, navigator, mode);

        pathBar = new PathNavigationBar(context, navigator);
    }

    public void setDependencies(DirectoryHistory history, Category category) {
        this.mode = category;
        this.navigator = history;
    }

    public void setDirectory(StorageVolume2 directory) {
        // The history is cleared even before the view exists, so a stored directory always starts
        // a fresh navigation.
        navigator.clear();
        currentDirectory = directory;
        if (viewReady) {
            applyCurrentDirectory();
        }
    }

    public void onFileChanged(SortOrder sortOrder) {
        controller.onFileChanged(sortOrder);
    }

    /**
     * Makes the navigator's parent entry the current one.
     */
    public void reloadDirectory() {
        navigator.setCurrent(navigator.getParent());
    }

    /**
     * True when the history has no parent entry, which callers can check before reloadDirectory.
     */
    public boolean hasNoCurrentDirectory() {
        return navigator.getParent() == null;
    }

    public void scheduleRefresh() {
        // May be called before onCreateView, when no controller exists yet.
        if (controller != null) {
            controller.scheduleRefreshDelayed();
        }
    }

    public void notifyDataChanged() {
        controller.notifyDataChanged();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        context = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.la_pickfile_directory_fragment, null);

        // Order matters: controllers must exist before views bind, views before listeners attach,
        // and listeners before the directory is applied, so the first change is heard.
        createControllers();
        setupViews(root);
        startObserving();
        applyCurrentDirectory();

        return root;
    }

    @Override
    public void onDestroyView() {
        // Stops pending loads and refreshes before the monitor is unregistered and viewReady is
        // cleared.
        controller.cancelAll();
        if (refreshScheduler != null) {
            refreshScheduler.unregister();
        }
        viewReady = false;
        super.onDestroyView();

        FragmentTracker.track(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        controller.stopRefreshing();
    }
}
