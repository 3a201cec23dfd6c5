/*
 * Lays out groups of similar photos in a four-column grid. Each photo bucket takes one cell, while
 * date headers (type 18) and separator rows (any other type) span the full width. Items come from
 * the GroupCleanPresenter at construction, and selection state lives on each PhotoBucketItem. A
 * mode flag drives editing: long-pressing a photo in normal mode enters edit mode and selects it.
 * In edit mode taps toggle selection and report it to the presenter, and in normal mode a tap
 * opens the bucket's file. Each mode change rebinds every row so the photo views pick up the new
 * mode.
 */
package app.clean.ui.adapter;

import app.clean.model.ListItem;
import app.clean.model.PhotoBucketItem;
import app.clean.model.SizeItem;
import app.clean.contract.GroupCleanPresenter;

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
import com.ixlalor.smart.widget.SimilarPhotoView;

import java.io.File;
import java.util.List;

public class SimilarPhotoAdapter extends RecyclerView.Adapter<SimilarPhotoAdapter.BaseViewHolder> {
    /**
     * The list is obtained from the presenter once, at construction. Adapter positions index
     * straight into it.
     */
    private final List<ListItem> items;
    private final GroupCleanPresenter model;
    /**
     * The target size passed to every bucket thumbnail load.
     */
    private final Point thumbSize;
    /**
     * Uses four spans, assigned per row by SimilarSpanLookup.
     */
    private final GridLayoutManager layoutManager;
    // 0: normal mode, 1: edit mode
    private int mode = 0;
    /**
     * Returned by getItemDecoration for the host to attach.
     */
    private GridDecoration itemDecoration;

    public SimilarPhotoAdapter(Context context, GroupCleanPresenter model, Point thumbSize) {
        this.model = model;
        this.items = model.getItems();
        this.thumbSize = thumbSize;
        this.layoutManager = new GridLayoutManager(context, 4);
        this.layoutManager.setSpanSizeLookup(new SimilarSpanLookup(4));
        this.itemDecoration = new GridDecoration(context);
    }

    private boolean isEditMode() {
        return mode == 1;
    }

    public GridLayoutManager getLayoutManager() {
        return layoutManager;
    }

    /**
     * Only a real change rebinds all rows, and the rebind is how each SimilarPhotoView receives
     * the new edit flag.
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
        // The item's own view type chooses both the holder and the span width.
        return items.get(position).getViewType();
    }

    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // 16: photo grid item, 18: date title
        if (viewType == 16) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.smart_grid_similar_photo_item, parent, false);
            return new SimilarPhotoViewHolder(view, this.thumbSize);
        } else if (viewType == 18) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.smart_grid_date_group_title, parent, false);
            return new DateTitleViewHolder(view);
        } else {
            // Every type other than 16 and 18 gets the split layout, whose holder binds nothing.
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.smart_group_split_view, parent, false);
            return new SplitViewHolder(view);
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

    public class SimilarSpanLookup extends GridLayoutManager.SpanSizeLookup {
        private final int spanCount;

        public SimilarSpanLookup(int spanCount) {
            this.spanCount = spanCount;
        }

        @Override
        public int getSpanSize(int position) {
            // Both headers (18) and split rows take all four spans. Example: [title 18, photo,
            // photo, split, photo] places the title on row 1, the two photos together on row 2,
            // the split on row 3 and the last photo on row 4.
            if (items.get(position).getViewType() != 16) {
                return this.spanCount;
            } else {
                return 1;
            }
        }
    }

    /**
     * A common base lets onBindViewHolder bind all three row kinds through one call.
     */
    public abstract static class BaseViewHolder extends RecyclerView.ViewHolder {
        private BaseViewHolder(View itemView) {
            super(itemView);
        }

        abstract void bind(GroupCleanPresenter model, ListItem item);
    }

    private class SimilarPhotoViewHolder extends BaseViewHolder {
        private final Point thumbSize;
        private SimilarPhotoView photoView;

        private SimilarPhotoViewHolder(View itemView, Point thumbSize) {
            super(itemView);
            this.thumbSize = thumbSize;
            // The photo layout's root must be a SimilarPhotoView, because bind uses this field
            // directly.
            if (itemView instanceof SimilarPhotoView) {
                this.photoView = (SimilarPhotoView) itemView;
            }
        }

        private void bindPhoto(final GroupCleanPresenter model, final PhotoBucketItem item) {
            // Restores the bucket's selected state on each bind.
            photoView.setCheckedAnimated(item.isSelected(), false);
            // In edit mode a tap toggles the bucket and reports it to the presenter. Otherwise the
            // file at the bucket's path is opened.
            photoView.setOnClickListener(v -> {
                if (photoView.isInEditMode()) {
                    item.setSelected(!item.isSelected());
                    photoView.setChecked(item.isSelected());
                    model.setSelectedItem(item);
                } else {
                    // In normal mode a tap opens the file at the bucket's mPath, the same path
                    // used for its thumbnail.
                    FileOpener.openFile(photoView.getContext(), FileOperations.createItem(new File(item.getBucket().mPath)));
                }
            });

            // In normal mode a long press enters edit mode and selects the pressed bucket, and it
            // returns false once editing. setMode runs first, so the rebind it schedules sees the
            // updated selection.
            photoView.setOnLongClickListener(v -> {
                if (!isEditMode()) {
                    setMode(1);
                    item.setSelected(!item.isSelected());
                    photoView.setChecked(item.isSelected());
                    // Uses the adapter's presenter, which is the same object onBindViewHolder
                    // passes to bind.
                    SimilarPhotoAdapter.this.model.setSelectedItem(item);
                    return true;
                }
                return false;
            });
        }

        @Override
        void bind(GroupCleanPresenter model, ListItem item) {
            if (item instanceof PhotoBucketItem) {
                // Marks the bucket as best when its item is primary. This is set on every bind so
                // a recycled view does not keep the previous bucket's marker.
                photoView.setIsBest(((PhotoBucketItem) item).isPrimary());
                // The mode is set before the listeners are installed, so a tap sees the current
                // mode.
                photoView.setInEditMode(mode == 1);
                bindPhoto(model, (PhotoBucketItem) item);
                // Builds the thumbnail source from the bucket's path.
                File file = new File(((PhotoBucketItem) item).getBucket().mPath);
                FileThumbnails.showFileThumbnail(photoView.getImageView(), Uri.fromFile(file), file, thumbSize);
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
        void bind(GroupCleanPresenter model, ListItem item) {
            if (item instanceof SizeItem) {
                // Shows the SizeItem's formatted size, and only SizeItem rows set it.
                dateTitle.setText(((SizeItem) item).formatSize(itemView.getContext()));
            }
        }
    }

    private class SplitViewHolder extends BaseViewHolder {

        private SplitViewHolder(View itemView) {
            super(itemView);
        }

        /**
         * The split row shows only its layout, so there is nothing to bind.
         */
        @Override
        void bind(GroupCleanPresenter model, ListItem item) {
        }
    }
}
