/*
 * Shows one safe box list row: bind fills in the name, the size or child count, the icon and the
 * selection state. For a file entry it then starts a ThumbnailTask that loads the file's details
 * on the application's task executor and updates the describe marker once they are loaded.
 * bindView fills the same row from an OPFile instead. The row keeps at most one task, cancelling
 * it on each rebind and when it is detached, and the task holds the row only through a
 * WeakReference.
 */
package com.ixlalor.filemanager.safebox;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.CancellationSignal;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixlalor.filemanager.FilemanagerApplication;
import com.ixlalor.filemanager.R;
import com.ixlalor.filemanager.item.FileItem;
import com.ixlalor.filemanager.model.OPFile;
import com.ixlalor.filemanager.util.FileThumbnails;
import com.ixlalor.filemanager.util.ThumbnailUtils2;
import com.ixlalor.filemanager.utils.FileUtil;
import com.ixlalor.filemanager.view.BadgeDrawable;
import com.ixlalor.lib.widget.button.OPCheckBox;

import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.TreeSet;

public class SafeFileItemView extends RelativeLayout {
    private ImageView iconView;
    private TextView nameView;
    private TextView sizeView;
    private OPCheckBox selectBox;
    private ThumbnailTask thumbnailTask;

    private Context context;
    /**
     * A square size taken from the file_icon_size dimension, passed on for URI thumbnails.
     */
    private Point iconSize;


    public SafeFileItemView(Context context) {
        this(context, null);
    }

    public SafeFileItemView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SafeFileItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public SafeFileItemView(Context context, AttributeSet attrs, int defStyleAttr,
                            int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView(context);
    }

    private void initView(Context context) {
        this.context = context;
        final int iconSize = getResources().getDimensionPixelSize(R.dimen.file_icon_size);
        this.iconSize = new Point(iconSize, iconSize);
    }

    /**
     * The describe marker is set now from the entry's current state and set again after the task
     * has loaded the details.
     */
    private void bindItem(SafeItemEntry item) {
        int type = item.itemType;
        toggleDescribe(item);
        // item type 1 marks a file entry
        if (type == 1) {
            startThumbnailTask(item);
        }
    }

    /**
     * Files with a thumbnail are drawn from a decoded bitmap; files without one are handed to
     * FileThumbnails with their type icon and a URI built by SafeFileProvider; folders get the
     * folder badge.
     */
    private void loadIcon(SafeItemEntry item) {
        // icon
        if (item.itemType == 1) {
            final FileItem file = item.fileItem;
            // With a thumbnail source, the bitmap is decoded and scaled here on the calling
            // thread. If decoding returns null, the file type icon is shown instead.
            if (file.thumbnail != null) {
                Bitmap bitmap = ThumbnailUtils2.decodeRotatedBitmap(file);
                if (bitmap != null) {
                    // After scaling, the decoded bitmap is recycled unless it is already recycled,
                    // and only the scaled icon is shown.
                    Bitmap icon = FileThumbnails.scaleToThumbnail(bitmap, 8f);
                    if (!bitmap.isRecycled()) {
                        bitmap.recycle();
                    }
                    iconView.setImageBitmap(icon);
                } else {
                    iconView.setImageResource(FileThumbnails.getFileIcon(file.name));
                }
            } else {
                final int fileIcon = FileThumbnails.getFileIcon(file.name);
                Uri uri = SafeFileProvider.buildUri(item.fileItem);
                FileThumbnails.showUriThumbnailWithCallback(iconView, fileIcon, uri,
                        item.fileItem, iconSize, FileThumbnails.getDocumentType(item.fileItem.mimeType));
            }
        } else {
            iconView.setImageDrawable(new BadgeDrawable(getResources(), R.drawable.dr_file_folder,
                    false, null));
        }
    }

    /**
     * A row is checked and highlighted only when selection is shown and the entry is in the set;
     * when selection is hidden, even a selected entry has its background reset.
     */
    private void updateSelection(SafeItemEntry item, HashSet<SafeItemEntry> selection, boolean
            showSelection) {
        if (showSelection) {
            selectBox.setVisibility(VISIBLE);
        } else {
            selectBox.setVisibility(GONE);
        }
        if (selection.contains(item) && showSelection) {
            selectBox.setChecked(true);
            setBackgroundColor(getResources().getColor(R.color.color_file_selected, null));
        } else {
            selectBox.setChecked(false);
            setBackground(null);
        }
    }

    /**
     * File entries take their name from fileItem and folders from folder; an empty or null name
     * sets blank text.
     */
    private void showName(SafeItemEntry item) {
        if (item.itemType == 1) {
            // With an empty name the text is cleared.
            if (TextUtils.isEmpty(item.fileItem.name)) {
                nameView.setText("");
                return;
            }
            nameView.setText(item.fileItem.name);
        } else {
            if (TextUtils.isEmpty(item.folder.name)) {
                nameView.setText("");
                return;
            }
            nameView.setText(item.folder.name);
        }
    }

    private void showSize(SafeItemEntry item) {
        if (item.itemType == 1) {
            sizeView.setText(item.fileItem.sizeText);
        } else {
            // childCount is used both to choose the plural form and as the number in the text.
            sizeView.setText(getResources().getQuantityString(R.plurals.item_count_string, item
                    .childCount, item.childCount));
        }
    }

    private void toggleDescribe(SafeItemEntry item) {
        // The marker is visible only for file entries whose state is 0; folders always hide it.
        if (item.itemType == 1 && item.fileItem.state == 0) {
            findViewById(R.id.file_describe).setVisibility(VISIBLE);
        } else {
            findViewById(R.id.file_describe).setVisibility(GONE);
        }
    }

    /**
     * The old task is cancelled before a new one starts, because a cancelled AsyncTask does not
     * run onPostExecute; a reused row is therefore updated only for the entry it now shows.
     */
    private void startThumbnailTask(SafeItemEntry item) {
        if (thumbnailTask != null) {
            thumbnailTask.cancel(true);
            thumbnailTask.cancelLoading();
            thumbnailTask = null;
        }
        thumbnailTask = new ThumbnailTask(context, this, item);
        thumbnailTask.executeOnExecutor(FilemanagerApplication.getInstance().getTaskExecutor());
    }

    public void cancelThumbnailTask() {
        if (thumbnailTask != null) {
            thumbnailTask.cancel(true);
            thumbnailTask.cancelLoading();
            thumbnailTask = null;
        }
    }

    /**
     * Order matters: the name, size, icon and selection are set first, and bindItem starts the
     * details task last.
     */
    public void bind(SafeItemEntry item, HashSet<SafeItemEntry> selection, boolean
            showSelection) {
        showName(item);
        showSize(item);
        loadIcon(item);
        updateSelection(item, selection, showSelection);
        bindItem(item);
    }

    /** Binds a file of the older safe box list: its name, size and type icon, checked when selected. */
    public void bindView(OPFile file, TreeSet<OPFile> selection, boolean showSelection) {
        nameView.setText(file.mName);
        sizeView.setText(FileUtil.getHumanReadableSize(context, file.mSize));
        iconView.setImageResource(FileThumbnails.getFileIcon(file.mName));
        selectBox.setVisibility(showSelection ? VISIBLE : GONE);
        selectBox.setChecked(showSelection && selection.contains(file));
    }

    @Override
    public void onDetachedFromWindow() {
        // Cancelling here stops a loading task from outliving the row on screen.
        cancelThumbnailTask();
        super.onDetachedFromWindow();
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
        iconView = (ImageView) findViewById(R.id.file_icon);
        nameView = (TextView) findViewById(R.id.file_name);
        sizeView = (TextView) findViewById(R.id.file_size);
        selectBox = (OPCheckBox) findViewById(R.id.file_select_box);
    }

    /**
     * Loads the entry's file details off the main thread, then updates the row's describe marker
     * if the row is still reachable.
     */
    private static class ThumbnailTask extends AsyncTask<Void, Void, Void> {
        private final CancellationSignal cancelSignal = new CancellationSignal();
        private final WeakReference<SafeFileItemView> viewRef;
        private SafeItemEntry item;
        private final Context appContext;

        public ThumbnailTask(Context context, SafeFileItemView view, SafeItemEntry item) {
            viewRef = new WeakReference<>(view);
            this.item = item;
            appContext = context;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // cancelLoading before the task starts makes it skip the load; the signal is not
            // passed on to loadDetails.
            if (!cancelSignal.isCanceled()) {
                item.fileItem.loadDetails(appContext);
            }
            return null;
        }

        public void cancelLoading() {
            cancelSignal.cancel();
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            final SafeFileItemView view = viewRef.get();
            if (view != null) {
                view.toggleDescribe(item);
            }
        }
    }
}
