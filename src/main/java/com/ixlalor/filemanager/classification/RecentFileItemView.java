/*
 * Renders one row of the recent-files list with icon, name, size, checkbox and divider. Unlike the
 * category rows, the caller passes in the selection set, the edit mode, and whether this is the
 * last row. Every bind starts a RecentThumbnailTask on the application executor. It loads the
 * item's details and then shows or hides the description line according to the item's state. The
 * pending task is cancelled on rebind, recycle through cancelTask, and detach.
 */
package com.ixlalor.filemanager.classification;

import android.content.Context;
import android.graphics.Point;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.CancellationSignal;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixlalor.filemanager.FilemanagerApplication;
import com.ixlalor.filemanager.R;
import com.ixlalor.filemanager.item.FileItem;
import com.ixlalor.filemanager.util.FileThumbnails;
import com.ixlalor.filemanager.util.StorageUtils;
import com.ixlalor.filemanager.util.StorageUtil;
import com.ixlalor.filemanager.util.SystemUtils;
import com.ixlalor.filemanager.view.DividerView;
import com.ixlalor.lib.app.GestureBarApplication;
import com.ixlalor.lib.widget.button.OPCheckBox;

import java.lang.ref.WeakReference;
import java.util.TreeSet;

public class RecentFileItemView extends RelativeLayout {

    private Context context;
    private ImageView iconView;
    private TextView nameView;
    private TextView sizeView;
    /**
     * Divider whose fill state depends on whether the row is the last one.
     */
    private DividerView divider;
    private OPCheckBox checkBox;
    private RecentThumbnailTask loadTask;
    /**
     * Square thumbnail size taken from the file_icon_size dimension.
     */
    private Point iconSize;

    public RecentFileItemView(Context context) {
        this(context, null);
    }

    public RecentFileItemView(Context context,
                              AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RecentFileItemView(Context context,
                              AttributeSet attrs,
                              int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public RecentFileItemView(Context context,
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

    private void bindLoad(FileItem item) {
        // The detail load starts on every bind, with no check of whether the details are already
        // known.
        startLoad(item);
    }

    private void bindSelection(final FileItem item,
                               final TreeSet<FileItem> selectionSet,
                               final boolean isEditMode) {
        Button checkbox = checkBox;
        if (isEditMode) {
            checkbox.setVisibility(VISIBLE);
        } else {
            checkbox.setVisibility(GONE);
        }
        // Membership comes from the set passed in, not from a global selection.
        if (selectionSet.contains(item)) {
            checkBox.setChecked(true);
            // The row is highlighted only when the item is selected and edit mode is on; otherwise
            // the background is cleared for recycled rows.
            if (isEditMode) {
                setBackgroundColor(getResources().getColor(R.color.color_file_selected,
                        null));
                return;
            }
        } else {
            checkBox.setChecked(false);
        }
        setBackground(null);
    }

    private void setDividerState(final boolean isLast) {
        divider.setDividerStateFill(isLast);
    }

    private void bindIcon(final FileItem item) {
        // The icon type is derived from the path here, not from the name.
        int fallBackResId = FileThumbnails.getFileIcon(item.path);
        String path = item.path;
        // APK and audio files use path-based loaders and return before any URI is built.
        if (FileThumbnails.isApk(path)) {
            FileThumbnails.showPathThumbnailOptional(iconView,
                    item.path, fallBackResId, true);
            return;
        } else if (FileThumbnails.isAudio(item.path)) {
            FileThumbnails.showPathThumbnail(iconView, item.path,
                    fallBackResId);
            return;
        }

        Uri imageUri;
        // A mediaId of -1 means no media-store entry, so a document URI is built from the path.
        if (item.mediaId == -1) {
            imageUri = StorageUtils.buildDocumentUri(context, item.path);
            // The callback variant, which also receives the item, is used only on Android Q and
            // later; older releases use the plain URI loader.
            if (SystemUtils.isAndroidQPlus()) {
                FileThumbnails.showUriThumbnailWithCallback(iconView,
                        fallBackResId, imageUri, item, iconSize,
                        FileThumbnails.getDocumentType(item.path));
            } else {
                FileThumbnails.showUriThumbnail(iconView,
                        fallBackResId, imageUri, iconSize,
                        FileThumbnails.getDocumentType(item.path));
            }
        } else {
            // Items with a media-store id are loaded through the external files content URI.
            imageUri = MediaStore.Files.getContentUri("external", item.mediaId);
            FileThumbnails.showUriThumbnailWithCallback(iconView,
                    fallBackResId, imageUri, item, iconSize,
                    FileThumbnails.getDocumentType(item.path));
        }
    }

    private void bindName(final FileItem item) {
        if (!TextUtils.isEmpty(item.name)) {
            nameView.setText(item.name);
        }
    }

    private void bindSize(final FileItem item) {
        String sizeText = StorageUtil.formatFileSize(GestureBarApplication.getAppContext(),
                item.size);
        item.sizeText = sizeText;
        sizeView.setText(sizeText);
    }

    private void bindDescribe(final FileItem item) {
        final int state = item.state;
        // Looked up on each call rather than cached, and shown only when state is 0.
        findViewById(R.id.file_describe).setVisibility(state == 0 ? VISIBLE : GONE);
    }

    private void startLoad(FileItem item) {
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask.cancelLoading();
            loadTask = null;
        }

        loadTask = new RecentThumbnailTask(context, this, item);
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
                     TreeSet<FileItem> selectionSet,
                     boolean isEditMode,
                     boolean isLast) {
        bindName(item);
        bindSize(item);
        bindIcon(item);
        // The description visibility is not set during bind; it changes only after the detail load
        // finishes.
        bindSelection(item, selectionSet, isEditMode);
        bindLoad(item);
        setDividerState(isLast);
    }

    @Override
    public void onDetachedFromWindow() {
        // Cancels the pending load before the view leaves the window.
        cancelTask();
        super.onDetachedFromWindow();
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
        // Views are resolved after inflation, so bind must not run before onFinishInflate.
        divider = (DividerView) findViewById(R.id.divider_line);
        iconView = (ImageView) findViewById(R.id.file_icon);
        nameView = (TextView) findViewById(R.id.file_name);
        sizeView = (TextView) findViewById(R.id.file_size);
        checkBox = (OPCheckBox) findViewById(R.id.file_select_box);
    }

    /**
     * Static, with a weak view reference, so a pending load does not keep the row alive.
     */
    private static class RecentThumbnailTask extends AsyncTask<Void, Void, Void> {
        private final WeakReference<RecentFileItemView> viewRef;
        private FileItem fileItem;
        private final Context context;
        private final CancellationSignal cancelSignal = new CancellationSignal();

        public RecentThumbnailTask(Context c, RecentFileItemView view, FileItem f) {
            viewRef = new WeakReference<>(view);
            fileItem = f;
            context = c;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // The signal is checked only before loading starts, so a task cancelled mid-load still
            // runs to the end in the background.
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
            // Reached only if the task was not cancelled, and skipped if the view has been
            // collected.
            RecentFileItemView view = viewRef.get();
            if (view != null) {
                view.bindDescribe(fileItem);
            }
        }
    }
}
