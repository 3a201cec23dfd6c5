/*
 * Hosts a folder browser where the user picks the destination for a copy or cut, then runs the
 * paste and returns the chosen folder to the caller. The integer "mode" extra picks the operation.
 * onCreate reads it, builds the ModeController and DirectoryHistory that MenuAction and
 * DirectoryFragment share, and only then attaches the fragment. FileChangeWatcher reports file
 * changes through navigationCallback, and menu taps go to MenuAction. MenuAction reports outcomes
 * through OperationCallback, which finishes the screen with RESULT_OK and a "file_path" extra once
 * a paste completes.
 */
package com.ixlalor.filemanager.operation;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;
import android.widget.Toolbar;

import app.annotation.GestureTransparent;

import com.ixlalor.filemanager.MenuAction;
import com.ixlalor.filemanager.R;
import com.ixlalor.filemanager.base.BaseFragmentActivity;
import com.ixlalor.filemanager.directory.DirectoryFragment;
import com.ixlalor.filemanager.monitor.ActionCallback;
import com.ixlalor.filemanager.monitor.DirectoryHistory;
import com.ixlalor.filemanager.monitor.FileChangeWatcher;
import com.ixlalor.filemanager.monitor.ModeController;
import com.ixlalor.filemanager.monitor.TitleHolder;
import com.ixlalor.filemanager.safebox.SafeBoxActivity;
import com.ixlalor.filemanager.selection.FileSelectionSet;
import com.ixlalor.filemanager.selection.LoadStateCache;
import com.ixlalor.filemanager.item.StorageVolume2;
import com.ixlalor.filemanager.util.FileThumbnails;
import com.ixlalor.filemanager.util.Logger;
import com.ixlalor.filemanager.util.SortOrder;
import com.ixlalor.filemanager.util.SystemUtils;
import com.ixlalor.lib.widget.OPToast;

import java.io.File;
import java.util.List;

@GestureTransparent(transparentGestureButton = true)
public class CopyOrCropActivity extends BaseFragmentActivity {
    private ActionBar actionBar;
    private DirectoryFragment directoryFragment;
    private int mode;
    private MenuAction operationManager;
    private ModeController operationState;
    private FileChangeWatcher operationExecutor;
    private DirectoryHistory pathSelection;
    /**
     * Main-thread handler shared with MenuAction and FileChangeWatcher, and used for the delayed
     * follow-ups in OperationCallback.
     */
    private final Handler handler;
    private final ToolbarCallback callbacks;
    /**
     * Set when the request-101 activity returns RESULT_OK, and consumed by the next AddSafe
     * completion so SafeBoxActivity opens only once.
     */
    private boolean pendingSafeAdd;
    /**
     * On watcher events, a content change resets the fragment and a path change reloads it at the
     * new root.
     */
    private FileChangeWatcher.WatcherCallback navigationCallback = new FileChangeWatcher.WatcherCallback() {
        @Override
        public void onChanged() {
            CopyOrCropActivity.this.refreshDirectory();
        }

        @Override
        public void onPathChanged(String rootPath) {
            CopyOrCropActivity.this.navigateTo(rootPath);
        }
    };
    /**
     * Only the two paste entries do work here; the other host hooks are empty because this screen
     * offers nothing but pasting.
     */
    private MenuAction.MenuActionHost pasteListener = new MenuAction.MenuActionHost() {
        @Override
        public void onRename() {
        }

        @Override
        public void applySort(SortOrder sortType) {
        }

        @Override
        public void sendFiles(boolean visible) {
        }

        @Override
        public void onPasteNew() {
            Logger.logInfo("CopyOrCropActivity onPasterNewPre");
            // Pasting is refused with a toast unless the list is visible and, when isInCloud() is
            // true, the fragment can also navigate back. For example, a visible list with
            // isInCloud() true and canNavigateBack() false gives the toast.
            if (!CopyOrCropActivity.this.isInDirectory() || (CopyOrCropActivity.this.isInCloud() && !CopyOrCropActivity.this.hasMoreOneStack())) {
                Logger.logInfo("CopyOrCropActivity onPasterNewPre !isInDirectory() = " + !CopyOrCropActivity.this.isInDirectory() + "inGoogleYun() = " + CopyOrCropActivity.this.isInCloud() + " !hasMoreOneStack() = " + !CopyOrCropActivity.this.hasMoreOneStack());
                OPToast.makeText(CopyOrCropActivity.this, R.string.please_select_path, Toast.LENGTH_SHORT).show();
            } else {
                CopyOrCropActivity.this.operationManager.createFileAt();
            }
        }

        @Override
        public void onRefresh() {
        }

        @Override
        public void onMoveSafe() {
        }

        @Override
        public void refreshList() {
        }

        @Override
        public void onPaste() {
            Logger.logInfo("CopyOrCropActivity onPasterPre");
            // Same guard as onPasteNew, but it then runs doPaste instead of createFileAt.
            if (!CopyOrCropActivity.this.isInDirectory() || (CopyOrCropActivity.this.isInCloud() && !CopyOrCropActivity.this.hasMoreOneStack())) {
                Logger.logInfo("CopyOrCropActivity onPasterPre !isInDirectory() = " + !CopyOrCropActivity.this.isInDirectory() + " inGoogleYun() = " + CopyOrCropActivity.this.isInCloud() + " !hasMoreOneStack() = " + !CopyOrCropActivity.this.hasMoreOneStack());
                OPToast.makeText(CopyOrCropActivity.this, R.string.please_select_path, Toast.LENGTH_SHORT).show();
            } else {
                CopyOrCropActivity.this.operationManager.doPaste();
            }
        }

        @Override
        public void onUnzip() {
        }
    };

    public CopyOrCropActivity() {
        super();
        this.handler = new Handler(Looper.getMainLooper());
        this.callbacks = new ToolbarCallback();
        // Mode 0 stands until readMode finds an extra; with 0, initOperation sets no mode and
        // leaves the title unchanged.
        this.mode = 0;
        this.pendingSafeAdd = false;
    }

    private void readMode(@Nullable Intent intent) {
        if (intent != null) {
            // A missing extra falls back to 0, and a null intent leaves the field at 0.
            this.mode = intent.getIntExtra("mode", 0);
        }
    }

    private void setFragmentFlag(boolean rootsVisible) {
        directoryFragment.setRootsVisible(rootsVisible);
    }

    private List<StorageVolume2> getStackItems() {
        return LoadStateCache.getInstance().getAllLists();
    }

    private boolean hasMultipleStack() {
        // True only for two or more entries in LoadStateCache; a null list counts as false.
        return this.getStackItems() != null && this.getStackItems().size() > 1;
    }

    private boolean isInCloud() {
        return directoryFragment.isSearching();
    }

    /**
     * Must run after readMode and before initFragment, because it reads mode and creates the
     * operationState and pathSelection that the fragment receives.
     */
    private void initOperation() {
        this.operationState = new ModeController();
        this.pathSelection = new DirectoryHistory();
        // Installs the layout's toolbar when no action bar is present, so actionBar below is not
        // null.
        if (getActionBar() == null) {
            setActionBar((Toolbar) findViewById(R.id.toolbar));
        }
        this.actionBar = this.getActionBar();
        this.operationManager = new MenuAction(this, this.getIntent(), this.handler, this.operationState, this.pathSelection, this.pasteListener, new OperationCallback());
        // 12 is DISPLAY_HOME_AS_UP (4) plus DISPLAY_SHOW_TITLE (8), which shows the close icon set
        // on the next line as the up button.
        this.actionBar.setDisplayOptions(12);
        this.actionBar.setHomeAsUpIndicator(FileThumbnails.getMenuCloseIcon());
        this.operationExecutor = new FileChangeWatcher(this, this.handler, this.navigationCallback);
        // Started here and stopped in onDestroy.
        this.operationExecutor.start();
        // Mode 4 selects copying and mode 5 selects cutting; any other value sets neither.
        if (this.mode == 4) {
            this.operationState.setMode(ModeController.Mode.Copy);
            this.actionBar.setTitle(this.getString(R.string.copy_to));
        } else if (this.mode == 5) {
            this.operationState.setMode(ModeController.Mode.Crop);
            this.actionBar.setTitle(this.getString(R.string.cut_to));
        }
    }

    private void initFragment() {
        FragmentManager fm = this.getSupportFragmentManager();
        // Reuses a fragment the FragmentManager restored under this tag, so recreation does not
        // add a second one; the setters below run on both paths.
        Fragment fragment = fm.findFragmentByTag("directory_fragment2");
        if (fragment == null) {
            this.directoryFragment = new DirectoryFragment();
            fm.beginTransaction().add(R.id.copy_or_crop_content, this.directoryFragment, "directory_fragment2").commit();
        } else {
            this.directoryFragment = (DirectoryFragment) fragment;
        }
        this.directoryFragment.setFullScreen(false);
        this.directoryFragment.setStorageDependencies(this.operationState, this.pathSelection, this.callbacks);
    }

    public void navigateUp() {
        directoryFragment.refreshPath();
    }

    public void navigateTo(String rootPath) {
        directoryFragment.reloadRoot(rootPath);
    }

    /**
     * Going back from a stack only clears the fragment's roots flag.
     */
    public void goBackStack() {
        setFragmentFlag(false);
    }

    public boolean hasMoreOneStack() {
        return directoryFragment.canNavigateBack();
    }

    public boolean isInDirectory() {
        return directoryFragment.isListVisible();
    }

    public boolean isInRootDirectory() {
        return directoryFragment.hasNoRoot();
    }

    public void refreshDirectory() {
        directoryFragment.reset();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // On a successful result of request 101, the files are reloaded and the next AddSafe
        // completion is marked to open the safe box.
        if (requestCode == 101 && resultCode == Activity.RESULT_OK) {
            this.operationManager.reloadFiles();
            this.pendingSafeAdd = true;
        }
    }

    @Override
    public void onBackPressed() {
        // Back steps up one folder when inside a non-root folder. At the root with more than one
        // stack it clears the roots flag. Otherwise the screen closes without setting a result.
        if (this.isInDirectory() && !this.isInRootDirectory()) {
            this.navigateUp();
        } else if (this.isInDirectory() && this.hasMultipleStack()) {
            this.goBackStack();
        } else {
            this.finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.la_copy_or_crop_activity);
        this.readMode(this.getIntent());
        this.initOperation();
        this.initFragment();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.getMenuInflater().inflate(R.menu.me_copy_or_crop_activity, menu);
        // Copying or cutting, the screen offers what its host runs: the paste into the folder shown
        // and the paste into a new folder there.
        boolean pasting = this.operationState.getMode() == ModeController.Mode.Copy
                || this.operationState.getMode() == ModeController.Mode.Crop;
        for (int i = 0; i < menu.size(); i++) {
            int id = menu.getItem(i).getItemId();
            // Every other item is hidden, and so are the two paste items when neither mode is set.
            menu.getItem(i).setVisible(pasting && (id == R.id.actionbar_paster || id == R.id.actionbar_paster_new));
        }
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (this.operationExecutor != null) {
            this.operationExecutor.stop();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // 16908332 is android.R.id.home, the close icon in the action bar; it leaves without
        // setting a result.
        if (item.getItemId() == 16908332) {
            this.finish();
            return true;
        }
        if (this.operationManager != null) {
            // Every other item goes to MenuAction and is reported as handled.
            this.operationManager.handleMenuItem(item);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Lets the fragment ask for a menu rebuild and set the action bar title; a title that arrives
     * before initOperation stores actionBar is ignored.
     */
    private class ToolbarCallback implements ActionCallback, TitleHolder {
        private ToolbarCallback() {
        }

        @Override
        public void onAction() {
            // Rebuilding the menu reruns onCreateOptionsMenu, so the paste items follow the
            // current mode.
            CopyOrCropActivity.this.invalidateOptionsMenu();
        }

        @Override
        public void onActionAt(int action) {
        }

        @Override
        public void onToggle(boolean menuVisible) {
        }

        @Override
        public void setTitle(CharSequence title) {
            if (CopyOrCropActivity.this.actionBar != null) {
                CopyOrCropActivity.this.actionBar.setTitle(title);
            }
        }
    }

    private class OperationCallback implements OperationMessageListener {

        @Override
        public void showToast(String msg) {
            OPToast.makeText(CopyOrCropActivity.this, msg, Toast.LENGTH_SHORT).show();
        }

        @Override
        public void showMessageResId(int resId) {
            OPToast.makeText(CopyOrCropActivity.this, resId, Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onOperationDone(final String path, final OperationListener.OperationType type) {
            // Results that arrive while the screen is closing are dropped, so no navigation or
            // finish runs on a closing activity.
            if (isDestroyed() || isFinishing()) {
                return;
            }
            if (type == OperationListener.OperationType.CreateFolder) {
                // After a folder is created, the fragment opens it 200 ms later. path is the
                // folder name joined to the current folder, so "/sdcard/Download" and "New" give
                // "/sdcard/Download/New".
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        directoryFragment.navigateToStoragePath(pathSelection.getCurrent().path + File.separator + path);
                    }
                }, 200L);
            } else if (type == OperationListener.OperationType.Copy || type == OperationListener.OperationType.Crop) {
                Logger.logInfo("CopyOrCropActivity MyOperationCallback onOperation type = " + type);
                // A finished copy or cut clears the selection and returns the folder pasted into
                // as "file_path".
                FileSelectionSet.getInstance().clear();
                final Intent data = new Intent();
                data.putExtra("file_path", pathSelection.getCurrent().path);
                setResult(Activity.RESULT_OK, data);
                finish();
            } else if (type == OperationListener.OperationType.CreateDoc) {
                // A new document only needs the list refreshed, also delayed by 200 ms.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        directoryFragment.refreshList();
                    }
                }, 200L);
            } else if (type != OperationListener.OperationType.CropDoc) {
                // This branch takes every type except CropDoc; only AddSafe with a pending request
                // acts, and all other types are ignored.
                if (type == OperationListener.OperationType.AddSafe && pendingSafeAdd) {
                    pendingSafeAdd = false;
                    Intent intent = new Intent(CopyOrCropActivity.this, SafeBoxActivity.class);
                    // The "add_file" extra is sent only when a screen lock is set.
                    if (SystemUtils.hasScreenLock()) {
                        intent.putExtra("add_file", true);
                    }
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                }
            } else {
                // CropDoc ends like Copy and Crop, but it keeps the selection set.
                final Intent data = new Intent();
                data.putExtra("file_path", pathSelection.getCurrent().path);
                setResult(Activity.RESULT_OK, data);
                finish();
            }
        }

        @Override
        public void onOperationStart(String path, OperationListener.OperationType type) {
        }
    }
}
