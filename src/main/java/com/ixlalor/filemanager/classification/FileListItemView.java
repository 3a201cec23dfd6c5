/*
 * Renders one file row: name, size, modification time, icon, selection checkbox, and a description
 * line. The formatted size and time strings are cached back onto the FileItem. A description
 * shorter than 20 characters is shown directly. Otherwise the row shows the install state and
 * starts a ThumbnailTask on the application executor, which loads the item's details off the main
 * thread and then re-runs the install-state binding. At most one task is held; it is cancelled
 * when a new one starts, when the adapter recycles the row, and when the view is detached.
 */
package com.ixlalor.filemanager.classification;

import android.content.Context;
import android.graphics.Point;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.CancellationSignal;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixlalor.filemanager.FilemanagerApplication;
import com.ixlalor.filemanager.R;
import com.ixlalor.filemanager.item.FileItem;
import com.ixlalor.filemanager.monitor.ModeController;
import com.ixlalor.filemanager.selection.FileSelectionSet;
import com.ixlalor.filemanager.utils.DateTimeUtil;
import com.ixlalor.filemanager.util.FileThumbnails;
import com.ixlalor.filemanager.util.StorageUtil;
import com.ixlalor.filemanager.util.StorageUtils;
import com.ixlalor.lib.app.GestureBarApplication;
import com.ixlalor.lib.widget.button.OPCheckBox;

import java.lang.ref.WeakReference;

public class FileListItemView extends RelativeLayout {

    private Context context;
    private ImageView iconView;
    private TextView nameView;
    private TextView sizeView;
    private TextView modifyTimeView;
    private TextView describeView;
    private OPCheckBox checkBox;
    /**
     * Current background detail load, or null; any previous task is cancelled before a new one
     * replaces it.
     */
    private ThumbnailTask loadTask;
    /**
     * Square target size for thumbnails, taken once from the file_icon_size dimension.
     */
    private Point iconSize;

    public FileListItemView(Context context) {
        this(context, null);
    }

    public FileListItemView(Context context,
                            AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FileListItemView(Context context,
                            AttributeSet attrs,
                            int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public FileListItemView(Context context,
                            AttributeSet attrs,
                            int defStyleAttr,
                            int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    private void init(Context context) {
        this.context = context;
        int size = getResources().getDimensionPixelSize(R.dimen.file_icon_size);
        iconSize = new Point(size, size);
    }

    private void bindDescribe(FileItem item) {
        // For example, a description "PDF" (length 3) is shown as is, while a null one or one of
        // 20 or more characters falls back to the install state and a detail load.
        if (item.description == null || item.description.length() >= 20) {
            bindInstallState(item);
            startThumbnailTask(item);
        } else {
            // Cancels any earlier task so its completion cannot overwrite the description text
            // being set here.
            cancelTask();
            describeView.setVisibility(VISIBLE);
            describeView.setText(item.description);
        }
    }

    private void bindSelection(final FileItem item,
                               final ModeController viewMode) {
        // The checkbox shows only in editor mode.
        if (viewMode.getMode() == ModeController.Mode.Editor) {
            checkBox.setVisibility(VISIBLE);
        } else {
            checkBox.setVisibility(GONE);
        }

        if (FileSelectionSet.getInstance().getSet().contains(item)) {
            checkBox.setChecked(true);
            // The row is highlighted only when the item is selected and the mode is editor.
            if (viewMode.getMode() == ModeController.Mode.Editor) {
                setBackgroundColor(getResources().getColor(R.color.color_file_selected,
                        null));
                return;
            }
        } else {
            checkBox.setChecked(false);
        }
        // Clears any highlight left from a previously bound item when this row is recycled.
        setBackground(null);
    }

    private void setActive(final boolean enabled) {
        if (!enabled) {
            // An inactive row dims its icon to 20% opacity and disables its text views.
            iconView.setAlpha(0.2f);
            nameView.setEnabled(false);
            sizeView.setEnabled(false);
            modifyTimeView.setEnabled(false);
            describeView.setEnabled(false);
        } else {
            iconView.setAlpha(1.0f);
            nameView.setEnabled(true);
            sizeView.setEnabled(true);
            modifyTimeView.setEnabled(true);
            describeView.setEnabled(true);
        }
    }

    private void bindIcon(FileItem item) {
        // The fallback icon is chosen from the file name and shown if no thumbnail loads.
        int fallBackResId = FileThumbnails.getFileIcon(item.name);

        Uri imageUri;
        // Items without a path are addressed as documents through their authority and documentId.
        if (TextUtils.isEmpty(item.path)) {
            imageUri = DocumentsContract.buildDocumentUri(item.authority,
                    item.documentId);
        } else {
            // APK and audio items use path-based loaders and return early, skipping the URI-based
            // loader below.
            if (FileThumbnails.isApk(item.name)) {
                FileThumbnails.showPathThumbnailOptional(iconView,
                        item.path, fallBackResId, true);
                return;
            } else if (FileThumbnails.isAudio(item.name)) {
                FileThumbnails.showPathThumbnail(iconView, item.path,
                        fallBackResId);
                return;
            } else if (item.mediaId != -1) {
                imageUri = MediaStore.Files.getContentUri("external",
                        item.mediaId);
            } else {
                imageUri = StorageUtils.buildDocumentUri(context, item.path);
            }
        }
        FileThumbnails.showUriThumbnailWithCallback(iconView,
                fallBackResId, imageUri, item, iconSize,
                FileThumbnails.getDocumentType(item.name));
    }

    private void bindName(FileItem item) {
        // An empty name leaves whatever text the view already holds.
        if (!TextUtils.isEmpty(item.name)) {
            nameView.setText(item.name);
        }
    }

    private void bindSize(FileItem item) {
        String sizeText = StorageUtil.formatFileSize(GestureBarApplication.getAppContext(),
                item.size);
        // Cached on the item so other code can reuse the formatted size.
        item.sizeText = sizeText;
        sizeView.setText(sizeText);
    }

    private void bindModifyTime(FileItem item) {
        String modifiedText = DateTimeUtil.formatTime(GestureBarApplication.getAppContext(),
                item.lastModified);
        item.modifiedText = modifiedText;
        modifyTimeView.setText(modifiedText);
    }

    private void bindInstallState(FileItem item) {
        // State 0 shows the apk_uninstall label; any other state hides the description line.
        if (item.state == 0) {
            describeView.setVisibility(VISIBLE);
            describeView.setText(R.string.apk_uninstall);
        } else {
            describeView.setVisibility(GONE);
        }
    }

    private void startThumbnailTask(FileItem item) {
        // Both calls are needed: cancel(true) stops the AsyncTask callbacks, and the signal stops
        // a task that has not yet started loading.
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask.cancelLoading();
            loadTask = null;
        }

        loadTask = new ThumbnailTask(context, this, item);
        // Runs on the application's shared executor rather than AsyncTask's default serial one.
        loadTask.executeOnExecutor(FilemanagerApplication.getInstance().
                getTaskExecutor());
    }

    public void cancelTask() {
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask.cancelLoading();
            loadTask = null;
        }
    }

    public void bind(FileItem item,
                     ModeController viewMode,
                     boolean active) {
        // bindDescribe runs after selection and icon binding, and setActive runs last so the
        // enabled state applies to every view set above.
        bindName(item);
        bindSize(item);
        bindModifyTime(item);
        bindIcon(item);
        bindSelection(item, viewMode);
        bindDescribe(item);
        setActive(active);
    }

    @Override
    public void onDetachedFromWindow() {
        // Stops the detail load before the view leaves the window.
        cancelTask();
        super.onDetachedFromWindow();
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
        // Child views are looked up only after inflation, so bind must not run before
        // onFinishInflate.
        iconView = (ImageView) findViewById(R.id.file_icon);
        nameView = (TextView) findViewById(R.id.file_name);
        sizeView = (TextView) findViewById(R.id.file_size);
        describeView = (TextView) findViewById(R.id.file_describe);
        modifyTimeView = (TextView) findViewById(R.id.file_modify_time);
        checkBox = (OPCheckBox) findViewById(R.id.file_select_box);
    }

    /**
     * Static, with a weak view reference, so a pending load does not keep a discarded row alive.
     */
    private static class ThumbnailTask extends AsyncTask<Void, Void, Void> {
        private final WeakReference<FileListItemView> viewRef;
        private FileItem fileItem;
        private final Context context;
        private final CancellationSignal cancelSignal = new CancellationSignal();

        public ThumbnailTask(Context c, FileListItemView view, FileItem f) {
            viewRef = new WeakReference<>(view);
            fileItem = f;
            context = c;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Cancellation is checked only before loading starts; the signal is not passed to
            // loadDetails.
            if (!cancelSignal.isCanceled()) {
                fileItem.loadDetails(context);
            }
            return null;
        }

        public void cancelLoading() {
            cancelSignal.cancel();
        }

        @Override
        protected void onPostExecute(Void result) {
            // AsyncTask skips onPostExecute for a cancelled task, so only an uncancelled load
            // rebinds the install state.
            FileListItemView view = viewRef.get();
            if (view != null) {
                view.bindInstallState(fileItem);
            }
        }
    }
}
