/*
 * Lets the user pick a safe-box folder as the destination for the files in the shared selection
 * set, and create new safe folders from the menu. A background LoadFoldersTask scans the current
 * storage location's safe files directory for subdirectories and hands them to showFolders, which
 * refills the list the adapter reads. Tapping a row starts a MoveToOrOutFolderTask with that entry
 * and the selected files. FileOperationListener reacts to the result: a finished move sets
 * RESULT_OK and closes the activity, and a finished folder creation reloads the list. The load,
 * move and create tasks each live in a field, and any earlier one of the same kind is cancelled
 * before a new one starts.
 */
package com.ixlalor.filemanager.safebox;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ixlalor.filemanager.FilemanagerApplication;
import com.ixlalor.filemanager.R;
import com.ixlalor.filemanager.base.BaseFragmentActivity;
import com.ixlalor.filemanager.item.FileItem;
import com.ixlalor.filemanager.operation.CreateSafeFolderTask;
import com.ixlalor.filemanager.operation.FileOperationDialogs;
import com.ixlalor.filemanager.operation.MoveToOrOutFolderTask;
import com.ixlalor.filemanager.operation.OperationListener;
import com.ixlalor.filemanager.safebox.database.SafeBoxEntry2;
import com.ixlalor.filemanager.safebox.storage.StorageLocations;
import com.ixlalor.filemanager.selection.FileSelectionSet;
import com.ixlalor.filemanager.util.FileThumbnails;
import com.ixlalor.filemanager.view.BadgeDrawable;
import com.ixlalor.filemanager.view.SpringListView;
import com.ixlalor.filemanager.view.SpringRelativeLayout;
import com.ixlalor.lib.app.GestureBarApplication;
import com.ixlalor.lib.widget.OPToast;
import com.ixlalor.lib.widget.actionbar.Toolbar;
import com.ixlalor.smart.ui.util.AppConstants;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * The activity to let user select a safe folder for moving files
 */
public class MoveToSafeFolderActivity extends BaseFragmentActivity {

    private SpringListView listView;
    private SwipeRefreshLayout swipeRefreshLayout;
    private FolderListAdapter adapter;
    private List<SafeBoxEntry2> folders;
    private CreateSafeFolderTask createFolderTask;
    private MoveToOrOutFolderTask moveTask;
    private LoadFoldersTask loadTask = null;
    private List<FileItem> selectedFiles;

    private ActionBar actionBar;


    /**
     * Cancelling first means an older scan cannot call showFolders after a newer one, because a
     * cancelled AsyncTask runs onCancelled instead of onPostExecute.
     */
    private void loadFolders(boolean showSpinner) {
        cancelLoadTask();
        loadTask = new LoadFoldersTask(this,showSpinner);
        loadTask.executeOnExecutor(FilemanagerApplication.defaultExecutor);
    }

    /**
     * The field is cleared even when no task existed, so it only ever refers to the most recently
     * started load.
     */
    private void cancelLoadTask() {
        if(loadTask != null) {
            loadTask.cancelLoading();
        }
        loadTask = null;
    }

    /**
     * cancel(true) stops the AsyncTask's onPostExecute from running, and cancelMove is the task's
     * own stop hook; the field is nulled so a later tap starts fresh.
     */
    private void cancelMoveTask() {
        if(moveTask != null) {
            moveTask.cancel(true);
            moveTask.cancelMove();
            moveTask = null;
        }
    }

    private void cancelCreateTask() {
        if(createFolderTask != null) {
            createFolderTask.cancel(true);
            createFolderTask.cancelTask();
            createFolderTask = null;
        }
    }


    /**
     * The adapter keeps a reference to this same list, and showFolders changes it in place rather
     * than replacing it, so notifyDataSetChanged sees the new rows. This must run after
     * setupViews, which assigns listView.
     */
    private void initList() {
        folders = new ArrayList<>();
        adapter = new FolderListAdapter(this, folders);
        listView.setAdapter(adapter);
        loadFolders(false);
    }

    /**
     * Wires the toolbar title and close icon, pull-to-refresh, row taps and the spring overscroll
     * effect around the list.
     */
    private void setupViews() {
        actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);
            actionBar.setHomeAsUpIndicator(FileThumbnails.getMenuCloseIcon());
            getActionBar().setTitle(R.string.title_move_into);
        }

        listView = (SpringListView) findViewById(R.id.safe_list);

        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout);

        swipeRefreshLayout.setColorSchemeResources(AppConstants.HOLO_COLORS);
        // A manual pull reloads with showSpinner set; the indicator is turned off again in
        // showFolders or onPause.
        swipeRefreshLayout.setOnRefreshListener(() -> loadFolders(true));

        // The position indexes folders directly because the adapter's getItem returns null. The
        // true argument is passed along with the chosen entry, the files taken from
        // FileSelectionSet in onCreate, and a fresh listener.
        listView.setOnItemClickListener((parent, view, position, id) -> {
            SafeBoxEntry2 entry = folders.get(position);
            cancelMoveTask();
            moveTask = new MoveToOrOutFolderTask(this,true,entry,selectedFiles,new FileOperationListener());
            moveTask.executeOnExecutor(FilemanagerApplication.defaultExecutor);
        });
        SpringRelativeLayout relativeLayout = (SpringRelativeLayout) findViewById(R.id.spring_directory_layout);
        relativeLayout.addSpringView(R.id.safe_list);
        listView.setEdgeEffectFactory(relativeLayout.createEdgeEffectFactory());
        listView.setOverScrollNested(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            listView.setEdgeEffectColor(0xFFFFFF);
        }
    }


    /**
     * Runs on the main thread from onPostExecute. A null or empty result leaves the list empty, so
     * the screen shows no rows instead of stale ones.
     */
    public void showFolders(List<SafeBoxEntry2> values) {
        swipeRefreshLayout.setRefreshing(false);
        folders.clear();
        if(values != null && values.size() > 0) {
            folders.addAll(values);
        }
        adapter.notifyDataSetChanged();
    }


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        selectedFiles = FileSelectionSet.getInstance().getList();
        setContentView(R.layout.la_safebox_move_to_folder_activity);
        setActionBar((Toolbar) findViewById(R.id.toolbar));
        setupViews();
        initList();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.me_safebox_move_to_folder_activity, menu);
        return true;
    }


    /**
     * The new-folder item opens the name dialog and then falls through to the default branch, so
     * the super result is returned. Home reports RESULT_CANCELED and closes.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.actionbar_new:
                FileOperationDialogs.showNameInputDialog(this,new NewFolderListener());
            default:
                break;
            case android.R.id.home:
                setResult(RESULT_CANCELED);
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        swipeRefreshLayout.setRefreshing(false);
    }

    /**
     * Binds each SafeBoxEntry2 to a row showing a folder icon and the entry's name.
     */
    private class FolderListAdapter extends BaseAdapter {

        private final LayoutInflater inflater;

        private List<SafeBoxEntry2> folders;

        public FolderListAdapter(Context context, List<SafeBoxEntry2> values) {
            this.inflater = LayoutInflater.from(context);
            this.folders = values;
        }

        @Override
        public int getCount() {
            return folders == null ? 0 : folders.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        /**
         * Reuses convertView through the ViewHolder tag to avoid repeated findViewById calls. A
         * new BadgeDrawable is created on every bind.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            SafeBoxEntry2 folder = folders.get(position);
            ViewHolder holder;
            if(convertView == null) {
                convertView = inflater.inflate(R.layout.la_safebox_move_to_folder_item_view, parent, false);
                holder = new ViewHolder();
                holder.icon = (ImageView) convertView.findViewById(R.id.file_icon);
                holder.nameText = (TextView) convertView.findViewById(R.id.file_name);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.icon.setImageDrawable(new BadgeDrawable(getResources(),R.drawable.dr_file_folder,false,null));
            holder.nameText.setText(folder.name);
            return convertView;
        }

        private class ViewHolder {
            ImageView icon;
            TextView nameText;
        }
    }

    /**
     * Each confirmed name cancels any creation still running before a new CreateSafeFolderTask is
     * started with that name.
     */
    private class NewFolderListener implements FileOperationDialogs.OnNameInputListener {
        @Override
        public void onNameEntered(String name) {
            cancelCreateTask();
            createFolderTask = new CreateSafeFolderTask(MoveToSafeFolderActivity.this,name,new FileOperationListener());
            createFolderTask.executeOnExecutor(FilemanagerApplication.defaultExecutor);
        }
    }

    /**
     * Shared by the create and move tasks. OperationType decides whether to reload the list or
     * finish.
     */
    private class FileOperationListener implements OperationListener {

        @Override
        public void showMessageResId(int resId) {
            OPToast.makeText(MoveToSafeFolderActivity.this,resId, Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onOperationDone(String folder, OperationType operationType) {
            // Ignores results that arrive after the activity is closing, so finish and loadFolders
            // are not called on a dead screen.
            if(isDestroyed() || isFinishing()) {
                return;
            }
            if(operationType == OperationType.NewSafeFolder) {
                loadFolders(true);
            } else if(operationType == OperationType.MoveSafeFolder) {
                setResult(RESULT_OK);
                finish();
            }
        }

        @Override
        public void onOperationStart(String folder, OperationType operationType) {
            if(isDestroyed() || isFinishing()) {
                return;
            }
        }
    }

    /**
     * Being static and holding only a WeakReference, the task does not keep the activity alive
     * while a scan is pending.
     */
    private static class LoadFoldersTask extends AsyncTask<Void,Void, ArrayList<SafeBoxEntry2>>{

        private final WeakReference<MoveToSafeFolderActivity> activityRef;
        private final CancellationSignal cancellationSignal;

        public LoadFoldersTask(MoveToSafeFolderActivity activity, boolean showSpinner) {
            cancellationSignal = new CancellationSignal();
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        protected ArrayList<SafeBoxEntry2> doInBackground(Void... params) {
            // If the activity has already been collected, an empty list is returned and
            // onPostExecute skips showFolders.
            Activity activity = activityRef.get();

            ArrayList<SafeBoxEntry2> folders = new ArrayList<>();
            if(activity != null) {
                String path = StorageLocations.getCurrent().getSafeFilesDirectory(GestureBarApplication.getAppContext());
                // An empty path yields an empty list. listFiles returns null when the path is not
                // a readable directory, and that case is skipped too.
                if (!TextUtils.isEmpty(path)) {
                    File currentFolder = new File(path);
                    File[] files = currentFolder.listFiles();
                    if(files != null && files.length > 0) {
                        for(int i=0;i<files.length;i++) {
                            File file = files[i];
                            if(file == null) {
                                continue;
                            }
                            // Only subdirectories become SafeBoxEntry2 entries; plain files in the
                            // safe directory are not offered as targets.
                            if(file.isDirectory()) {
                                folders.add(SafeBoxEntry2.fromFile(file));
                            }
                        }
                    }

                }
            }

            return folders;
        }

        /**
         * Cancels the AsyncTask and also signals the CancellationSignal created in the
         * constructor.
         */
        public void cancelLoading() {
            cancel(true);
            cancellationSignal.cancel();
        }

        @Override
        protected void onPostExecute(ArrayList<SafeBoxEntry2> result) {
            MoveToSafeFolderActivity context = activityRef.get();
            if(context != null) {
                context.showFolders(result);
            }
        }
    }
}
