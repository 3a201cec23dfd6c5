/*
 * Renders one folder row with an app icon, name, folder icon, item count and modification time,
 * plus the selection checkbox. Counts are computed lazily: when the FileItem lacks its file or
 * folder count or its modified text, a FolderLoadTask fills them off the main thread and then
 * calls bindCount on the row. A folder whose size is 0 also gets a FolderStatTask, which only
 * updates the FileItem and never touches the view. The two tasks are tracked separately. Each is
 * cancelled when it is restarted, and both are cancelled by cancelTasks on recycle and detach.
 */
package com.ixlalor.filemanager.classification;

import android.content.Context;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.CancellationSignal;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixlalor.filemanager.FilemanagerApplication;
import com.ixlalor.filemanager.R;
import com.ixlalor.filemanager.item.FileItem;
import com.ixlalor.filemanager.monitor.ModeController;
import com.ixlalor.filemanager.selection.FileSelectionSet;
import com.ixlalor.filemanager.setting.SharePreferenceUtil;
import com.ixlalor.filemanager.utils.DateTimeUtil;
import com.ixlalor.filemanager.util.FileOperations;
import com.ixlalor.filemanager.util.FileThumbnails;
import com.ixlalor.filemanager.view.BadgeDrawable;
import com.ixlalor.lib.app.GestureBarApplication;
import com.ixlalor.lib.widget.button.OPCheckBox;

import java.lang.ref.WeakReference;

public class FolderListItemView extends RelativeLayout {

    private Context context;
    private Resources resources;
    private TextView nameView;
    private TextView countView;
    private TextView modifyTimeView;
    private OPCheckBox checkBox;
    private ImageView appIconView;
    private ImageView iconView;
    /**
     * Size-detail load for the bound folder; it holds no view reference.
     */
    private FolderStatTask statTask;
    /**
     * Count load whose result is drawn back into this row through bindCount.
     */
    private FolderLoadTask loadTask;

    public FolderListItemView(Context context) {
        this(context, null);
    }

    public FolderListItemView(Context context,
                              AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FolderListItemView(Context context,
                              AttributeSet attrs,
                              int defStyle) {
        this(context, attrs, defStyle, 0);
    }

    public FolderListItemView(Context context,
                              AttributeSet attrs,
                              int defStyle,
                              int resId) {
        super(context, attrs, defStyle, resId);
        init(context);
    }

    private void init(Context context) {
        this.context = context;
        resources = context.getResources();
    }

    private void bindCount(FileItem item) {
        Resources res = resources;
        // The plural and its argument use the total of entries: for example, 3 files and 2 folders
        // give 5.
        int size = item.fileCount + item.folderCount;
        String content = res.getQuantityString(R.plurals.item_count_string,
                size, Integer.valueOf(size));
        countView.setText(content);
        String time = DateTimeUtil.formatTime(GestureBarApplication.getAppContext(),
                item.lastModified);
        // Caching the time text, together with the counts, lets the next bind skip the load and
        // call bindCount directly.
        item.modifiedText = time;
        modifyTimeView.setText(time);
    }

    private void startLoad(FileItem item) {
        // Cancels both the AsyncTask and its signal so a stale load neither rebinds the row nor
        // keeps counting.
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask.cancelLoad();
            loadTask = null;
        }

        loadTask = new FolderLoadTask(context, this, item);
        loadTask.executeOnExecutor(FilemanagerApplication.getInstance().getTaskExecutor());
    }

    private void bindSelection(final FileItem item,
                               final ModeController viewMode) {
        if (viewMode.getMode() == ModeController.Mode.Editor) {
            checkBox.setVisibility(VISIBLE);
        } else {
            checkBox.setVisibility(GONE);
        }
        // The checkbox shows only in editor mode, and the row is highlighted only when the item is
        // selected and the mode is editor; otherwise the background is cleared so a recycled row
        // loses any old highlight.
        if (FileSelectionSet.getInstance().getSet().contains(item)) {
            checkBox.setChecked(true);
            if (viewMode.getMode() == ModeController.Mode.Editor) {
                setBackgroundColor(getResources().getColor(R.color.color_file_selected,
                        null));
                return;
            }
        } else {
            checkBox.setChecked(false);
        }
        setBackground(null);
    }

    private void startStat(FileItem item) {
        if (statTask != null) {
            statTask.cancel(true);
            statTask.cancelStat();
            statTask = null;
        }
        // No view is passed, so a finished stat changes only the FileItem and the row is not
        // redrawn.
        statTask = new FolderStatTask(context, item);
        statTask.executeOnExecutor(FilemanagerApplication.getInstance().
                getTaskExecutor());
    }

    public void cancelTasks() {
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask.cancelLoad();
            loadTask = null;
        }
        if (statTask != null) {
            statTask.cancel(true);
            statTask.cancelStat();
            statTask = null;
        }
    }

    public void bind(FileItem item,
                     ModeController viewMode) {
        FileThumbnails.showPathThumbnailOptional(appIconView, item.path, 0,
                false);
        nameView.setText(item.name);
        bindSelection(item, viewMode);
        // A fresh folder drawable is created on every bind.
        iconView.setImageDrawable(new BadgeDrawable(resources,
                R.drawable.dr_file_folder, false, null));
        // A count of -1 marks a value not yet computed; any missing piece triggers the background
        // load, otherwise the row binds at once.
        if (item.fileCount == -1 || item.folderCount == -1 ||
                item.modifiedText == null) {
            startLoad(item);
        } else {
            bindCount(item);
        }
        // A size of 0 restarts the stat on every bind.
        if (item.size == 0L) {
            startStat(item);
        }
    }

    @Override
    public void onDetachedFromWindow() {
        cancelTasks();
        super.onDetachedFromWindow();
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
        nameView = (TextView) findViewById(R.id.directory_name);
        countView = (TextView) findViewById(R.id.subfile_count);
        modifyTimeView = (TextView) findViewById(R.id.modify_time);
        checkBox = (OPCheckBox) findViewById(R.id.directory_checkbox);
        appIconView = (ImageView) findViewById(R.id.app_icon);
        iconView = (ImageView) findViewById(R.id.directory_icon);
    }

    private static class FolderLoadTask extends
            AsyncTask<Void, FileItem, Void> {
        private final WeakReference<FolderListItemView> viewRef;
        private FileItem fileItem;
        private final Context context;
        private final CancellationSignal cancelSignal = new CancellationSignal();

        public FolderLoadTask(Context c,
                              FolderListItemView view,
                              FileItem fileItem) {
            viewRef = new WeakReference<>(view);
            this.fileItem = fileItem;
            context = c;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // The hidden-files preference is read on the worker thread and decides whether
            // counting includes hidden entries.
            boolean showhide = SharePreferenceUtil.isShowHiddenFiles(context);
            if (!cancelSignal.isCanceled()) {
                // The signal is passed in so counting can stop partway once the task is cancelled.
                FileOperations.fillFolderCounts(fileItem,
                        showhide, cancelSignal);
            }
            // Checked again so a cancel that arrives after counting skips the detail load.
            if (!cancelSignal.isCanceled()) {
                fileItem.loadDetails(cancelSignal);
            }
            return null;
        }

        public void cancelLoad() {
            cancelSignal.cancel();
        }

        @Override
        protected void onPostExecute(Void result) {
            FolderListItemView view = viewRef.get();
            if (view != null) {
                // Runs only for an uncancelled task whose view still exists.
                view.bindCount(fileItem);
            }
        }
    }

    /**
     * Holds no view, so it can outlive the row and only fills data on the shared FileItem.
     */
    private static class FolderStatTask extends AsyncTask<Void, FileItem, Void> {
        private FileItem fileItem;
        private final Context context;
        private final CancellationSignal cancelSignal = new CancellationSignal();

        public FolderStatTask(Context c, FileItem fileItem) {
            this.fileItem = fileItem;
            context = c;
        }

        @Override
        protected Void doInBackground(Void... params) {
            if (!cancelSignal.isCanceled()) {
                fileItem.loadDetails(context, cancelSignal);
            }
            return null;
        }

        public void cancelStat() {
            cancelSignal.cancel();
        }
    }
}
