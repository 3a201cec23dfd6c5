/*
 * Shows the contents of one archive as a browsable list and opens or extracts entries from it. The
 * archive path and name arrive as intent extras. loadEntries runs a LoadTask in the background,
 * and its result goes to the CompressionAdapter. pathStack records the folder names entered, so
 * the back key and the up button can climb out one level at a time. Tapping a file extracts that
 * single entry with UnzipOneTask, asking for a password first when the archive is encrypted, and
 * OperationCallback then opens the extracted copy from StorageUtil.compressionDir; the unzip menu
 * item hands the whole archive to HomePageActivity.
 */
package com.ixlalor.filemanager.compression;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import app.annotation.GestureTransparent;

import com.ixlalor.filemanager.FilemanagerApplication;
import com.ixlalor.filemanager.HomePageActivity;
import com.ixlalor.filemanager.R;
import com.ixlalor.filemanager.base.BaseFragmentActivity;
import com.ixlalor.filemanager.item.FileItem;
import com.ixlalor.filemanager.operation.FileOperationDialogs;
import com.ixlalor.filemanager.operation.OperationListener;
import com.ixlalor.filemanager.operation.UnzipOneTask;
import com.ixlalor.filemanager.safebox.storage.StorageLocations;
import com.ixlalor.filemanager.selection.FileSelectionSet;
import com.ixlalor.filemanager.util.FileOpener;
import com.ixlalor.filemanager.util.FileOperations;
import com.ixlalor.filemanager.util.Logger;
import com.ixlalor.filemanager.util.StorageUtil;
import com.ixlalor.lib.widget.OPToast;
import com.ixlalor.lib.widget.actionbar.Toolbar;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;

@GestureTransparent(transparentGestureButton = true)
public class CompressionActivity extends BaseFragmentActivity {
    private ListView listView;
    private ActionBar actionBar;
    private MenuItem unzipMenuItem;
    private CompressionAdapter adapter;

    /**
     * Title for the current folder; loadEntries sets it to the last name in pathStack and leaves
     * it unchanged when the stack is empty.
     */
    private String currentFolder;
    /**
     * Names of the folders entered, outermost first; an empty stack means the archive root is
     * listed.
     */
    private ArrayList<String> pathStack = new ArrayList<String>();
    /**
     * At most one listing load is kept, because each new load cancels the previous one first.
     */
    private LoadTask loadTask;
    private UnzipOneTask unzipTask;
    /**
     * Set in onSaveInstanceState and cleared in initViews and onResume. While it is true, onDestroy
     * keeps the extraction directory, because the activity is being recreated rather than left.
     */
    private boolean stateSaved = false;

    /**
     * Archive location, taken from the intent or, after recreation, from the saved state;
     * zipFileName comes only from the intent.
     */
    private String zipPath;
    private String zipFileName;

    /**
     * A null intent leaves both fields as they were, while missing extras set them to null.
     */
    private void handleIntent(Intent intent) {
        if (intent != null) {
            zipPath = intent.getStringExtra("file_path");
            zipFileName = intent.getStringExtra("file_name");
        }
    }

    /**
     * Replaces the intent's path with the saved one on recreation, which is why onCreate calls
     * this after handleIntent.
     */
    private void restoreState(Bundle savedInstanceState) {
        if(savedInstanceState != null) {
            zipPath= savedInstanceState.getString("zip_path");
        }
    }

    /**
     * The running load is cancelled before the new one starts, so a late result for an older
     * folder cannot replace the list. A null folder lists the archive root.
     */
    private void loadEntries(String zipPath, String zipFileName, String folder) {
        cancelLoadTask();
        loadTask = new LoadTask(this, zipPath, zipFileName, folder);
        loadTask.executeOnExecutor(FilemanagerApplication.defaultExecutor);
        if(actionBar != null) {
            // Leaves currentFolder at the innermost name, so a stack of [docs, img] gives the
            // title img.
            for(String s : pathStack) {
                currentFolder = s;
            }
            actionBar.setTitle(currentFolder);
        }
    }

    private void showEntries(ArrayList<FileEntry> entries) {
        adapter.setEntries(entries);
    }

    /**
     * cancel(true) keeps onPostExecute from delivering a result, and the task's own cancel()
     * signals the CancellationSignal passed to the listing call. Clearing the field makes a second
     * call do nothing.
     */
    private void cancelLoadTask() {
        if(loadTask != null) {
            loadTask.cancel(true);
            loadTask.cancel();
            loadTask = null;
        }
    }

    /**
     * Precondition: pathStack is not empty, otherwise iter.remove throws IllegalStateException;
     * onBackPressed checks this before calling.
     */
    private void goBack() {
        // Drop the innermost folder from the stack.
        Iterator<String> iter = pathStack.iterator();
        String path = null;
        while(iter.hasNext()) {
            path = iter.next();
        }
        // After the loop the iterator sits on the last element, so remove drops the innermost
        // folder.
        iter.remove();
        // Rebuilds the parent path by joining the remaining names with File.separator. For
        // example, [docs, img, raw] loses raw and reloads docs/img, and a stack left empty reloads
        // the root.
        if(pathStack.size() > 0) {
            path = "";
            for (String s : pathStack) {
                if (TextUtils.isEmpty(path)) {
                    path = s;
                } else {
                    path += File.separator + s;
                }
            }
            loadEntries(this.zipPath, this.zipFileName, path);

        } else {
            loadEntries(this.zipPath, this.zipFileName, null);
        }
    }

    /**
     * Only one extraction runs at a time, and its result reaches unzipListener. A null password is
     * passed when the archive is not encrypted.
     */
    private void startUnzip(FileEntry entry, String password) {
        cancelUnzipTask();
        unzipTask = new UnzipOneTask(this, this.zipPath, this.zipFileName, entry.path, entry.name, password, unzipListener);
        unzipTask.executeOnExecutor(FilemanagerApplication.defaultExecutor);
    }

    private void cancelUnzipTask() {
        if (unzipTask != null) {
            unzipTask.cancel(true);
            unzipTask.cancelTask();
            unzipTask = null;
        }
    }

    /**
     * The deletion runs on the shared background executor.
     */
    private void clearTempFiles() {
        Logger.logErrorText("clearTempFiles()");
        if(!stateSaved) {
            new ClearTempTask(this).executeOnExecutor(FilemanagerApplication.defaultExecutor);
        }
    }

    /**
     * Shows the up arrow and the archive's display name.
     */
    private void updateTitle() {
        if(actionBar != null) {
            actionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);
            actionBar.setTitle(FileOperations.getDisplayName(this, zipPath));
        }
    }

    /**
     * Must run after setActionBar in onCreate, since getActionBar returns the toolbar installed
     * there.
     */
    private void initViews() {
        stateSaved = false;
        actionBar = getActionBar();
        listView = (ListView)findViewById(R.id.compression_list_view);
        adapter = new CompressionAdapter(this);
        listView.setAdapter(adapter);
    }

    private void setListeners() {
        listView.setOnItemClickListener(new ItemClickListener());
    }

    private class ItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // A folder pushes its name onto pathStack and loads its subPath; any other entry is
            // extracted and opened.
            FileEntry entry = (FileEntry)parent.getAdapter().getItem(position);
            if(entry instanceof FolderEntry) {
                pathStack.add(entry.name);
                FolderEntry folderEntry = (FolderEntry)entry;
                loadEntries(zipPath, zipFileName, folderEntry.subPath);

            } else {
                openEntry(entry);
            }
        }
    }

    /**
     * Encryption is checked on each open. For an encrypted archive the extraction starts from the
     * password dialog's callback; otherwise it starts at once.
     */
    public void openEntry(FileEntry entry) {
        final FileEntry fileEntry = entry;
        if (CompressionUtil.isCompressionEncrypted(zipPath, zipFileName)) {
            FileOperationDialogs.showPasswordInputDialog(this, zipPath, password -> startUnzip(fileEntry, password));
        } else {
            startUnzip(fileEntry, null);
        }
    }

    private final OperationCallback unzipListener = new OperationCallback();
    private class OperationCallback implements OperationListener {
        @Override
        public void showMessageResId(int resId) {
            OPToast.makeText(CompressionActivity.this, resId, Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onOperationStart(String tag, OperationType type) {
        }

        /**
         * Ignores results that arrive once the activity is finishing or destroyed. A non-empty tag
         * is appended directly to StorageUtil.compressionDir to find the extracted file, and that
         * file's current length and modification time fill the FileItem handed to FileOpener.
         */
        @Override
        public void onOperationDone(String tag, OperationType type) {
            if (isDestroyed() || isFinishing()) {
                return;
            }
            if(!TextUtils.isEmpty(tag)) {
                File file = new File(StorageUtil.compressionDir + tag);
                FileItem item = new FileItem(file.getAbsolutePath(), file.getName(), file.length(), file.lastModified());
                FileOpener.openFile(CompressionActivity.this, item);
            }
        }
    }

    /**
     * Both launchers set FLAG_ACTIVITY_CLEAR_TOP, so an existing HomePageActivity in the task is
     * brought forward and the activities above it are finished. They differ in the type extra and
     * in whether a target folder is passed.
     */
    private void openHomePage() {
        Intent intent = new Intent(this, HomePageActivity.class);
        intent.putExtra("mode", 6);
        intent.putExtra("type", 1);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    /**
     * Passes the archive's parent directory as the target and sets unzip_now.
     */
    private void openUnzipDestination() {
        Intent intent = new Intent(this, HomePageActivity.class);
        intent.putExtra("mode", 6);
        intent.putExtra("file_path", new File(zipPath).getParent());
        intent.putExtra("unzip_now", true);
        intent.putExtra("type", 2);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    /**
     * The saved path replaces the intent's, and the toolbar is installed before initViews reads
     * the action bar. The first listing starts at the root, because pathStack is not saved.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.la_compression_activity);
        handleIntent(getIntent());
        restoreState(savedInstanceState);
        Toolbar actibar = (Toolbar) findViewById(R.id.toolbar);
        setActionBar(actibar);
        initViews();
        updateTitle();
        setListeners();
        loadEntries(zipPath, zipFileName, null);
    }

    @Override
    public void onBackPressed() {
        // Back leaves one archive folder at a time and finishes the activity only from the root.
        if(pathStack.size() > 0) {
            goBack();
        } else {
            finish();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.me_compression_activity, menu);
        unzipMenuItem = menu.findItem(R.id.actionbar_unzip);
        return true;
    }

    /**
     * Both background tasks are cancelled before the extraction directory is cleared.
     */
    @Override
    protected void onDestroy() {
        cancelUnzipTask();
        cancelLoadTask();
        clearTempFiles();
        super.onDestroy();
    }

    /**
     * Holds the activity weakly, so a pending deletion does not keep it alive; if the activity has
     * already been collected, nothing is deleted. The whole StorageUtil.compressionDir tree is
     * removed, not only files from this archive.
     */
    private static class ClearTempTask extends AsyncTask<Void, Void, Void> {
        private final WeakReference<CompressionActivity> activityRef;

        public ClearTempTask(CompressionActivity activity) {
            activityRef = new WeakReference<CompressionActivity>(activity);
        }

        @Override
        protected Void doInBackground(Void... params) {
            CompressionActivity activity = activityRef.get();
            if (activity != null) {
                File file = new File(StorageUtil.compressionDir);
                if(file.exists()) {
                    FileOperations.deleteFile(activity, file.getAbsolutePath(), null, null, null);
                }
            }
            return null;
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIntent(intent);
        // Another archive is listed from its root, as in onCreate.
        pathStack.clear();
        updateTitle();
        loadEntries(zipPath, zipFileName, null);
    }

    /**
     * Keeps the latest choice from the unzip dialog. Choice 0, the default, opens the archive's
     * folder for extraction; 1 opens the home page; any other value only toggles the selection.
     */
    private class UnzipCallback implements FileOperationDialogs.OnUnzipChoiceListener {

        private int choice = 0;

        @Override
        public void onChoiceChanged(int i) {
            this.choice = i;
        }

        @Override
        public void onConfirmed() {
            // Toggles this archive in the shared selection singleton before the home page is
            // launched.
            FileSelectionSet selected = FileSelectionSet.getInstance();
            FileItem item = new FileItem(zipPath, zipFileName, 0, 0);
            selected.toggle(item);
            switch (choice) {
                case 0:
                    openUnzipDestination();
                    break;
                case 1:
                    openHomePage();
                    break;
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The up button acts like back, climbing one folder before leaving.
        if(id == android.R.id.home) {
            onBackPressed();

        } else if(id == R.id.actionbar_unzip) {
            // An archive inside the current storage location's safe directory skips the dialog and
            // goes straight to the home page, with the archive toggled in the selection.
            if(zipPath.startsWith(StorageLocations.getCurrent().getSafeDirectory(this))) {
                FileSelectionSet selectionSet = FileSelectionSet.getInstance();
                FileItem fileItem = new FileItem(zipPath, zipFileName, 0, 0);
                selectionSet.toggle(fileItem);
                openHomePage();
            } else {
                FileOperationDialogs.showUnzipDialog(this, new UnzipCallback());
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Inflates the menu here when it is still empty, so unzipMenuItem is set before use. The unzip
     * item is hidden for an archive located inside StorageUtil.compressionDir, where extracted
     * entries are placed.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        if(menu.size() == 0) {
            menu.clear();
            getMenuInflater().inflate(R.menu.me_compression_activity, menu);
            unzipMenuItem = menu.findItem(R.id.actionbar_unzip);
        }
        if(!TextUtils.isEmpty(zipPath) && zipPath.startsWith(StorageUtil.compressionDir)) {
            unzipMenuItem.setVisible(false);
        } else {
            unzipMenuItem.setVisible(true);
        }
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Shown again after a state save, so a later destroy is a leave and not a recreation.
        stateSaved = false;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        stateSaved = true;
        outState.putString("zip_path", zipPath);
        super.onSaveInstanceState(outState);
    }

    /**
     * Lists one archive folder off the main thread. onPostExecute is not called once the task is
     * cancelled, and a null result is shown as an empty list by the adapter.
     */
    private static class LoadTask extends AsyncTask<Void, Void, ArrayList<FileEntry>> {
        private final WeakReference<CompressionActivity> activityRef;
        private CancellationSignal cancelSignal = new CancellationSignal();
        private final String zipPath;
        private final String fileName;
        private final String folderName;
        private final Context context;

        public LoadTask(CompressionActivity activity, String zipPath, String fileName, String folderName) {
            this.activityRef = new WeakReference<CompressionActivity>(activity);
            this.zipPath = zipPath;
            this.folderName = folderName;
            this.fileName = fileName;
            context = activity;
        }


        /**
         * Signals the CancellationSignal handed to CompressionUtil.getCompressionFiles; this is
         * separate from AsyncTask.cancel.
         */
        public void cancel() {
            this.cancelSignal.cancel();
        }

        @Override
        protected ArrayList<FileEntry> doInBackground(Void... params) {
            ArrayList<FileEntry> entries = CompressionUtil.getCompressionFiles(context, zipPath, fileName, folderName, cancelSignal);
            return entries;
        }

        @Override
        protected void onPostExecute(ArrayList<FileEntry> result) {
            CompressionActivity activity = activityRef.get();
            if(activity != null) {
                activity.showEntries(result);
            }
        }
    }
}
