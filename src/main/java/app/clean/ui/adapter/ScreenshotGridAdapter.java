/*
 * Shows screenshots in a four-column grid mixed with full-width header rows, reading its items
 * from the SummaryPresenter. The adapter builds and owns the GridLayoutManager and an item
 * decoration, which the host fetches and attaches. A mode flag switches between normal and edit
 * mode. Long-pressing a photo in normal mode enters edit mode and toggles that photo. In edit mode
 * a tap toggles a photo, and in normal mode a tap opens it. exitEditMode asks the presenter to
 * refresh and returns to normal mode. Each mode change rebinds all rows, so every photo view picks
 * up the new mode.
 */
package app.clean.ui.adapter;

import app.clean.model.FileItem;
import app.clean.model.ListItem;
import app.clean.model.SizeItem;
import app.clean.contract.SummaryPresenter;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixlalor.filemanager.R;
import com.ixlalor.filemanager.util.FileOpener;
import com.ixlalor.filemanager.util.FileOperations;
import com.ixlalor.filemanager.util.FileThumbnails;
import com.ixlalor.smart.widget.ScreenshotView;

import java.io.File;
import java.util.List;

public class ScreenshotGridAdapter extends RecyclerView.Adapter<ScreenshotGridAdapter.BaseViewHolder> {
    /**
     * The list is obtained from the presenter once, at construction. Adapter positions index
     * straight into it.
     */
    private final List<ListItem> items;
    private final SummaryPresenter model;
    /**
     * The target size passed to every thumbnail load.
     */
    private final Point thumbSize;
    /**
     * Uses four spans. Header rows take all four spans and photos take one each.
     */
    private final GridLayoutManager layoutManager;
    // 0: normal mode, 1: edit mode
    private int mode = 0;
    /**
     * Returned by getItemDecoration for the host to attach to its RecyclerView.
     */
    private GridDecoration itemDecoration;

    public ScreenshotGridAdapter(Context context, SummaryPresenter model, Point thumbSize) {
        this.model = model;
        this.items = model.getItems();
        this.thumbSize = thumbSize;
        this.layoutManager = new GridLayoutManager(context, 4);
        this.layoutManager.setSpanSizeLookup(new ScreenshotSpanLookup(4));
        this.itemDecoration = new GridDecoration(context);
    }

    private boolean isEditMode() {
        return mode == 1;
    }

    public GridLayoutManager getLayoutManager() {
        return layoutManager;
    }

    /**
     * Only a real change calls notifyDataSetChanged, so repeating the current mode costs nothing.
     * The rebind pushes the new mode into every ScreenshotView through bind.
     */
    public void setMode(int mode) {
        if (this.mode != mode) {
            this.mode = mode;
            notifyDataSetChanged();
        }
    }

    @Override
    public void onBindViewHolder(BaseViewHolder holder, int position) {
        holder.bind(model, items.get(position));
    }

    public RecyclerView.ItemDecoration getItemDecoration() {
        return itemDecoration;
    }

    /**
     * Returns true only when edit mode was active. In that case it first asks the presenter to
     * refresh, then switches to normal mode. Otherwise it does nothing and returns false.
     */
    public boolean exitEditMode() {
        if (mode == 1) {
            model.refresh();
            setMode(0);
            return true;
        }
        return false;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id.
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // The view type comes from the item itself. Type 16 selects the photo holder in
        // onCreateViewHolder and a one-span cell in ScreenshotSpanLookup.
        return items.get(position).getViewType();
    }

    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // 16: photo grid item
        if (viewType == 16) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.smart_grid_screenshot_photo_item, parent, false);
            return new ScreenshotViewHolder(view, this.thumbSize);
        } else {
            // Every view type other than 16 falls back to the date title layout and holder.
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.smart_grid_date_group_title, parent, false);
            return new DateTitleViewHolder(view);
        }
    }

    public class GridDecoration extends RecyclerView.ItemDecoration {
        public GridDecoration(Context context) {

        }

        @Override
        public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {

        }

        @Override
        public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {

        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            super.getItemOffsets(outRect, view, parent, state);
        }
    }

    public class ScreenshotSpanLookup extends GridLayoutManager.SpanSizeLookup {
        private final int spanCount;

        public ScreenshotSpanLookup(int spanCount) {
            this.spanCount = spanCount;
        }

        @Override
        public int getSpanSize(int position) {
            if (items.get(position).getViewType() != 16) {
                return this.spanCount;
            } else {
                return 1;
            }
        }
    }

    /**
     * A common base lets onBindViewHolder call bind without knowing which holder it has. The
     * private constructor limits subclasses to this file.
     */
    public static abstract class BaseViewHolder extends RecyclerView.ViewHolder {

        private BaseViewHolder(View itemView) {
            super(itemView);
        }

        abstract void bind(SummaryPresenter model, ListItem item);
    }

    private class ScreenshotViewHolder extends BaseViewHolder {
        private ScreenshotView screenshotView;
        private final Point thumbSize;

        public ScreenshotViewHolder(View itemView, Point thumbSize) {
            super(itemView);
            this.thumbSize = thumbSize;
            // The photo layout's root must be a ScreenshotView, because bind uses this field
            // directly.
            if (itemView instanceof ScreenshotView) {
                this.screenshotView = (ScreenshotView) itemView;
            }
        }

        private void bindPhoto(final SummaryPresenter model, final FileItem item) {
            // Restores the item's checked state each time the holder is bound.
            screenshotView.setCheckedAnimated(item.isChecked(), false);
            // In edit mode a tap toggles the item and reports it to the presenter. Otherwise the
            // file is opened in an image viewer.
            screenshotView.setOnClickListener(v -> {
                // Reads the edit flag that bind set on the view. After a mode change,
                // notifyDataSetChanged rebinds the view, so this flag matches the adapter's mode.
                if (screenshotView.isInEditMode()) {
                    item.setChecked(!item.isChecked());
                    screenshotView.setChecked(item.isChecked());
                    model.setSelectedItem(item);
                } else {
                    FileOpener.openFile(screenshotView.getContext(), FileOperations.createItem(item.getFile()));
                }
            });

            // In normal mode a long press both enters edit mode and selects the pressed photo. It
            // returns false in edit mode, which leaves the event unconsumed. setMode runs before
            // the toggle, so the rebind it schedules reads back this item's new checked state.
            screenshotView.setOnLongClickListener(v -> {
                if (!isEditMode()) {
                    setMode(1);
                    item.setChecked(!item.isChecked());
                    screenshotView.setChecked(item.isChecked());
                    // Uses the adapter's presenter, which is the same object onBindViewHolder
                    // passes to bind.
                    ScreenshotGridAdapter.this.model.setSelectedItem(item);
                    return true;
                }
                return false;
            });
        }

        @Override
        void bind(SummaryPresenter model, ListItem item) {
            if (item instanceof FileItem) {
                // The mode is set before the listeners are installed, so a tap sees the current
                // mode.
                screenshotView.setInEditMode(mode == 1);
                FileItem fileItem = (FileItem) item;
                bindPhoto(model, fileItem);
                File file = fileItem.getFile();
                // Loads the thumbnail from the file's URI at the adapter's thumbSize. Items that
                // are not FileItems get no thumbnail or listeners.
                FileThumbnails.showFileThumbnail(screenshotView.getImageView(), Uri.fromFile(file), file, thumbSize);
            }
        }
    }

    private class DateTitleViewHolder extends BaseViewHolder {
        private TextView dateTitle;

        private DateTitleViewHolder(View itemView) {
            super(itemView);
            this.dateTitle = (TextView) itemView.findViewById(R.id.dateTitle);
        }

        @Override
        void bind(SummaryPresenter model, ListItem item) {
            if (item instanceof SizeItem) {
                // The header text is the SizeItem's formatted size, and only SizeItem rows set it.
                dateTitle.setText(((SizeItem) item).formatSize(itemView.getContext()));
            }
        }
    }
}
