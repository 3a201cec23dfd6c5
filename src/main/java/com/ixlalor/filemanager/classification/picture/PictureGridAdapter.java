/*
 * Feeds a sectioned RecyclerView of picture thumbnails from one flat list of GridItems, where each
 * section header is followed by its files. Selection is held in the shared FileSelectionSet
 * singleton, and the ModeController decides whether a tap opens a file or toggles it; a long press
 * in normal mode enters editor mode. After a selection change, the handlers rebind the list, fall
 * back to normal mode if the selection is empty, and report the selected count and the
 * all-selected flag through ActionCallback. Layout params tell the SuperSlim layout manager to use
 * four columns and each item's own span.
 */
package com.ixlalor.filemanager.classification.picture;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ixlalor.filemanager.R;
import com.ixlalor.filemanager.item.FileItem;
import com.ixlalor.filemanager.monitor.ActionCallback;
import com.ixlalor.filemanager.monitor.ModeController;
import com.ixlalor.filemanager.selection.FileSelectionSet;
import com.ixlalor.filemanager.selection.SelectionCache;
import com.ixlalor.filemanager.superslim.layout.SuperSlimLayoutParams;
import com.ixlalor.filemanager.utils.ColorUtil;
import com.ixlalor.filemanager.utils.DateTimeUtil;
import com.ixlalor.filemanager.util.FileOpener;
import com.ixlalor.filemanager.util.FileOperations;
import com.ixlalor.filemanager.util.FileThumbnails;
import com.ixlalor.filemanager.util.StorageUtils;
import com.ixlalor.filemanager.util.SystemUtils;
import com.ixlalor.filemanager.util.ThemeColorRes;
import com.ixlalor.lib.widget.button.OPCheckBox;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

public class PictureGridAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Order matters: a section's files are the non-section entries after it, up to the next
     * section.
     */
    private final ArrayList<GridItem> items = new ArrayList<>();
    private final Resources resources;
    private final LayoutInflater inflater;
    private final Context context;
    private int sectionGravity = Gravity.CENTER;
    private boolean wrapContent = false;
    private final ModeController selectionController;
    private final ActionCallback callback;
    /**
     * Square thumbnail size, taken from image_icon_size.
     */
    private Point size;

    public PictureGridAdapter(Context context, ModeController selectionController, ActionCallback actionCallback) {
        this.context = context;
        this.callback = actionCallback;
        this.selectionController = selectionController;
        this.resources = context.getResources();
        this.inflater = LayoutInflater.from(context);

        final int size = resources.getDimensionPixelSize(R.dimen.image_icon_size);
        this.size = new Point(size, size);
    }

    /**
     * Finds the header by identity, then collects files until the next header. For [S1, a, b, S2,
     * c] and S1 the result is [a, b]; a header not in the list gives an empty list.
     */
    private List<GridItem> getSectionItems(GridItem section) {
        final List<GridItem> sectionContents = new ArrayList<>();
        boolean foundSection = false;
        for (GridItem item : items) {
            if (foundSection && item.isSection) {
                break;
            }
            if (section == item) {
                foundSection = true;
            } else if (foundSection && !item.isSection) {
                sectionContents.add(item);
            }
        }
        return sectionContents;
    }

    /**
     * The selection is cleared first, so toggling the pressed file leaves it as the only selected
     * file. Rebinding then shows editor state on every row before the new count is reported.
     */
    private void enterEditMode(View view, FileItem file) {
        FileSelectionSet.getInstance().clear();
        selectionController.setMode(ModeController.Mode.Editor);
        selectFile(file);
        notifyDataSetChanged();
        updateSelectionState();
    }

    /**
     * A new listener is attached on every bind, so a recycled header's checkbox always acts on the
     * section it now shows.
     */
    private void bindSectionCheck(final SectionViewHolder viewHolder, final GridItem section) {
        viewHolder.getCheckBox().setOnClickListener(
                new SectionCheckListener(viewHolder.getCheckBox(), section));
    }

    private void bindItemView(final PictureViewHolder viewHolder, final FileItem file) {
        Log.d("gridfile","setupItemView");
        // A mediaId of -1 means no media-store entry, so the thumbnail is built from a document
        // Uri for the path, with the callback variant on Android Q and later.
        if (file.mediaId == -1) {
            Uri uRi = StorageUtils.buildDocumentUri(context, file.path);
            int resId = FileThumbnails.getFileIcon(file.path);
            String documentType = FileThumbnails.getDocumentType(file.path);
            if(SystemUtils.isAndroidQPlus()) {
                FileThumbnails.showUriThumbnailWithCallback(viewHolder.imageView, resId, uRi, file, size, documentType);
            } else {
                FileThumbnails.showUriThumbnail(viewHolder.imageView, resId, uRi, size, documentType);
            }
        } else {
            Uri uri = MediaStore.Files.getContentUri("external", file.mediaId);
            FileThumbnails.showUriImage(viewHolder.imageView, uri, file, size);
        }

        // The overlay shows only in editor mode for a selected file; TreeSet.contains matches by
        // the set's ordering rather than by equals.
        if (selectionController.getMode() == ModeController.Mode.Editor
                && getSelectedFiles().contains(file)) {
            viewHolder.container.setVisibility(View.VISIBLE);
        } else {
            viewHolder.container.setVisibility(View.GONE);
        }
    }


    /**
     * All selection changes go through the shared set; callers that need the file to end up
     * selected, such as enterEditMode, clear the set first.
     */
    private void selectFile(FileItem file) {
        FileSelectionSet.getInstance().toggle(file);
    }

    private void bindItemClick(View view, final FileItem file) {
        view.setOnClickListener(new ItemClickListener(file));
        view.setOnLongClickListener(new ItemLongClickListener(file));
    }

    /**
     * The checkbox shows only in editor mode and is ticked when every file in the section is
     * selected.
     */
    private void bindSectionState(SectionViewHolder sectionViewHolder, GridItem section) {
        if (selectionController.getMode() == ModeController.Mode.Editor) {
            sectionViewHolder.setCheckMode(true);
            sectionViewHolder.getCheckBox().setChecked(isSectionChecked(section));
        } else {
            sectionViewHolder.setCheckMode(false);
        }
    }

    /**
     * A section with no files counts as checked, because the loop has nothing to reject.
     */
    private boolean isSectionChecked(GridItem section) {
        final List<GridItem> sectionContents = getSectionItems(section);
        for (GridItem item : sectionContents) {
            FileItem file = item.file;
            if (!getSelectedFiles().contains(file)) {
                return false;
            }
        }
        return true;
    }

    public int getFileCount() {
        int total = 0;
        for (GridItem item : items) {
            if (!item.isSection) {
                total += 1;
            }
        }
        return total;
    }

    /**
     * Counts files from the start of the list and resets at each header. For [S, a, b, S, c],
     * position 2 gives 2, position 4 gives 1 and a header gives 0. position must be less than the
     * item count.
     */
    public int getPositionInSection(int position) {

        int total = 0;
        for(int i=0;i<= position;++i) {
            if(items.get(i).isSection) {
                total = 0;
            } else {
                total += 1;
            }
        }

        return total;
    }

    /**
     * Copies the entries into the adapter's own list, so later changes to pictures do not affect
     * it.
     */
    public void setItems(ArrayList<GridItem> pictures) {
        items.clear();
        items.addAll(pictures);
        notifyDataSetChanged();
    }

    public TreeSet<FileItem> getSelectedFiles() {
        return FileSelectionSet.getInstance().getSet();
    }

    /**
     * Sums totalSize over every file entry in the adapter, whether or not it is selected.
     */
    public long getSelectedSize() {
        ArrayList<FileItem> files = new ArrayList<>();
        for (GridItem item : items) {
            if (!item.isSection) {
                files.add(item.file);
            }
        }
        return FileOperations.totalSize(files);
    }

    /**
     * Compares sizes only: true when the selection size equals the number of non-null file
     * entries, including when both are zero.
     */
    public boolean isAllSelected() {

        int total = 0;
        for (GridItem item : items) {
            if (!item.isSection && item.file != null) {
                total++;
            }
        }

        return FileSelectionSet.getInstance().getList().size() == total;
    }

    /**
     * After a single rename, when exactly one file is selected and SelectionCache holds exactly
     * one item, the first entry with the selected path takes the cached path and lastModified. The
     * list is rebound whether or not anything matched.
     */
    public void refreshRename() {
        ArrayList<FileItem> selectfiles = FileSelectionSet.getInstance().getList();
        ArrayList<FileItem> addfiles = SelectionCache.getInstance().getItems();
        Log.d("PictureGridAdapter", "refreshReName selectfiles.size() = " + selectfiles.size() + " addfiles size() = " + addfiles.size());
        if(selectfiles.size() == 1 && addfiles.size() == 1) {
            FileItem selectFile = selectfiles.get(0);
            FileItem cacheFile = addfiles.get(0);
            Log.d("PictureGridAdapter", "reset file path start");
            for(GridItem item : items) {
                if(!item.isSection) {
                    FileItem file = item.file;
                    if(!TextUtils.isEmpty(file.path) && file.path.equals(selectFile.path)){
                        file.path = cacheFile.path;
                        file.lastModified = cacheFile.lastModified;
                        Log.d("PictureGridAdapter", "reset file path end");
                        break;
                    }
                }
            }

        }
        notifyDataSetChanged();
    }

    /**
     * When all files are selected the set is cleared. Otherwise it is cleared and each file is
     * toggled once, so every file is selected. An empty result then drops back to normal mode.
     */
    public void toggleSelectAll() {
        if (isAllSelected()) {
            FileSelectionSet.getInstance().clear();
        } else {
            FileSelectionSet.getInstance().clear();
            for (GridItem item : items) {
                if (!item.isSection && item.file != null) {
                    FileSelectionSet.getInstance().toggle(item.file);
                }
            }
        }
        exitEditModeIfEmpty();
        updateSelectionState();
        notifyDataSetChanged();
        }



    /**
     * Reports the selected count first, then the all-selected flag.
     */
    public void updateSelectionState() {
        callback.onActionAt(getSelectedFiles().size());
        boolean isAllSelected = isAllSelected();
        callback.onToggle(isAllSelected);
    }

    /**
     * Runs only when something is selected. It removes the entry matching each selected path, then
     * any header left without files. Example: [S1, a, S2, b] with a selected becomes [S1, S2, b],
     * then [S2, b].
     */
    public void removeEmptySections() {
        List<GridItem> needRemove = new ArrayList<>();

        ArrayList<FileItem> fileItems = FileSelectionSet.getInstance().getList();
        if(fileItems != null && fileItems.size() > 0) {
            for(FileItem fileItem :fileItems) {
                 for(GridItem gridItem : items) {
                     if( !gridItem.isSection) {
                         FileItem items = gridItem.file;
                         if(items != null && items.path.equals(fileItem.path)) {
                             needRemove.add(gridItem);
                             break;
                         }
                     }
                 }
            }

        items.removeAll(needRemove);
        needRemove.clear();

        // drop sections followed directly by another section
        for(int i=0;i<items.size() - 1; i++) {
            GridItem item = items.get(i);
            GridItem item1 = items.get(i+1);
            if(item.isSection && item1.isSection){
                needRemove.add(item);
            }
        }
        // A header at the end of the list has no files after it.
        if(items.get(items.size()-1).isSection) {
            needRemove.add(items.get(items.size()-1));
        }
        items.removeAll(needRemove);
        needRemove.clear();
        }
        notifyDataSetChanged();
    }

    public void exitEditModeIfEmpty() {
        if (FileSelectionSet.getInstance().getList().size() == 0 ) {
            selectionController.setMode(ModeController.Mode.Normal);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Type 1 is a header and 0 a picture; onCreateViewHolder inflates a layout by these same
        // values.
        return items.get(position).isSection ? 1 : 0;
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final GridItem item = items.get(position);
        View itemView = holder.itemView;
        if (holder instanceof SectionViewHolder) {
            SectionViewHolder sectionViewHolder = (SectionViewHolder) holder;
            sectionViewHolder.setTitle(item.getTitle(context));
            bindSectionCheck(sectionViewHolder, item);
            bindSectionState(sectionViewHolder, item);
        } else if (holder instanceof PictureViewHolder) {
            FileItem file = items.get(position).file;
            bindItemClick(itemView, file);
            PictureViewHolder  pictureViewHolder = (PictureViewHolder) holder;
            bindItemView(pictureViewHolder, file);
        }

        // Wraps the view's current layout params so the SuperSlim fields can be set before they
        // are assigned back.
        SuperSlimLayoutParams params = SuperSlimLayoutParams.from(itemView.getLayoutParams());

        if (item.isSection) {
            params.gravity = sectionGravity;
            // With the defaults (wrapContent false), a header that is not full-span gets
            // WRAP_CONTENT and shows both dividers; a full-span header fills the width.
            params.width = !params.isFullSpan() && (!wrapContent || params.isWrapAllowed()) ? ViewGroup.LayoutParams.WRAP_CONTENT : ViewGroup.LayoutParams.MATCH_PARENT;
            params.showBottomDivider = !wrapContent;
            params.showTopDivider = !wrapContent;
        }

        // Every item gets section layout type 2, four columns and the span stored in its GridItem.
        params.setSectionLayoutType(2);
        params.setColumnCount(4);
        params.setSpanSize(item.span);

        itemView.setLayoutParams(params);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 1) {
            View itemView = inflater.inflate(R.layout.la_common_section_view_new, parent, false);
            // Header rows are given a background colour built from the theme's window background
            // attribute.
            itemView.setBackgroundColor(ColorUtil.
                    createColorById(context, ThemeColorRes.resolveThemeAttrRes(context,R.attr.color_window_background),100));
            return new SectionViewHolder(itemView);
        } else {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(
                    R.layout.la_classification_gridpicture_item_view_new, parent, false);
            return new PictureViewHolder(itemView);
        }
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        super.onViewRecycled(holder);

        // Only picture holders hold an image, so only they release it when recycled.
        if(holder instanceof  PictureViewHolder) {
            PictureViewHolder pictureViewHolder = (PictureViewHolder)holder;
            pictureViewHolder.releaseImage();

        }

    }



    /**
     * One list entry: either a header, whose raw title is formatted by DateTimeUtil when shown, or
     * a picture with its file. span is how many of the four columns it takes.
     */
    public static class GridItem {

        public boolean isSection;
        private String title;
        public int span;
        public FileItem file;

        public GridItem(String title, boolean isSection, int span, FileItem file) {
            this.isSection = isSection;
            this.title = title;
            this.span = span;
            this.file = file;
        }

        public String getTitle(Context context) {
            return DateTimeUtil.formatTime(context,title);
        }
    }

    private class SectionCheckListener implements View.OnClickListener {

        private final OPCheckBox checkBox;
        private final GridItem section;

        public SectionCheckListener(OPCheckBox checkbox, GridItem section) {
            this.checkBox = checkbox;
            this.section = section;
        }

        @Override
        public void onClick(View v) {
            // Taps are ignored outside editor mode. selectFile is called for a file only when its
            // selection differs from the checkbox state: an unselected file when the box is
            // checked, a selected file when it is unchecked.
            if (selectionController.getMode() == ModeController.Mode.Editor) {
                final List<GridItem> sectionContents = getSectionItems(section);
                for (GridItem item : sectionContents) {
                    final FileItem file = item.file;
                    boolean targetState;
                    if (!FileSelectionSet.getInstance().contains(file)) {
                        targetState = checkBox.isChecked();
                    } else {
                        targetState = !checkBox.isChecked();
                    }

                    if (targetState) {
                        selectFile(file);
                    }
                }
                exitEditModeIfEmpty();
                notifyDataSetChanged();
                updateSelectionState();
            }
        }
    }

    private class ItemClickListener implements View.OnClickListener {
        final FileItem file;

        private ItemClickListener(FileItem file) {
            this.file = file;
        }

        @Override
        public void onClick(View v) {
            // Outside editor mode a tap opens the file with the picture query; in editor mode it
            // toggles the file and refreshes the rows and the reported state.
            if(selectionController.getMode() != ModeController.Mode.Editor) {
                FileOpener.openFileWithQuery(context,file,"category=picture&type=all");

            } else {
                selectFile(file);
                exitEditModeIfEmpty();
                notifyDataSetChanged();
                updateSelectionState();
            }
        }
    }

    private class ItemLongClickListener implements View.OnLongClickListener {
        final FileItem file;

        private ItemLongClickListener(FileItem file) {
            this.file = file;
        }

        @Override
        public boolean onLongClick(View v) {
            // A long press acts only in normal mode. Returning true consumes the event, so no
            // click follows it.
            if (selectionController.getMode() == ModeController.Mode.Normal) {
                enterEditMode(v,file);
            }
            return true;
        }
    }
}
