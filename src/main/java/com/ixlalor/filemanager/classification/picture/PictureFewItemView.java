/*
 * Shows one picture group as a list row: a title, a count, a non-interactive grid of thumbnails
 * and a selection overlay. onFinishInflate looks up the child views, so bind works only on an
 * inflated row. bind names the group from its first file, shows the count, gives the grid a fresh
 * PictureFewAdapter and shows or hides the overlay from the selection. The thumbnail size comes
 * from dimension resources read in the constructor, and each grid cell that goes to the scrap heap
 * has its pending bitmap task canceled.
 */
package com.ixlalor.filemanager.classification.picture;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixlalor.filemanager.R;
import com.ixlalor.filemanager.item.FileItem;
import com.ixlalor.filemanager.task.CancelableBitmapTask;

import java.util.ArrayList;

public class PictureFewItemView extends LinearLayout {

    private TextView nameView;
    private TextView countView;
    private GridView gridView;
    private Context context;
    private PictureFewAdapter adapter ;
    private int itemWidth;
    private int itemHeight;
    private View imageContainer;

    public PictureFewItemView(Context context) {
        this(context, null);
    }

    public PictureFewItemView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PictureFewItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }



    /**
     * Every shorter constructor ends here, so the cell size is read from resources in one place.
     */
    public PictureFewItemView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initSize(context);
    }

    private void setCount(int count) {
        // Appending "" turns the number into text; passing the int straight to setText would make
        // it look up a string resource id.
        countView.setText(count + "");
    }

    private void initSize(Context context) {
        this.context = context;
        this.itemWidth = getResources().getDimensionPixelSize(R.dimen.list_picture_fewicon_width);
        this.itemHeight = getResources().getDimensionPixelSize(R.dimen.list_picture_fewicon_height);
    }

    private void setName(FileItem firstItem) {

        // The checks run in order: camera folder, then screenshots folder, then a blank bucket
        // name under /storage/emulated/ gets the system label. Anything else, including a blank
        // bucket name on another path, shows bucketName as it is.
        if (firstItem.path.startsWith("/storage/emulated/0/DCIM/Camera")) {
            // camera / 拍照 / 截图 path
            nameView.setText(R.string.camera_group);
            return;
        } else if (firstItem.path.startsWith("/storage/emulated/0/Pictures/Screenshots")) {
            nameView.setText(R.string.hotscreen_group);
            return;
        }else if(TextUtils.isEmpty(firstItem.bucketName)) {
            if(firstItem.path.startsWith("/storage/emulated/")) {
                nameView.setText(R.string.system_group);
                return;
            }
        }


        nameView.setText(firstItem.bucketName);
    }


    /**
     * Each bind builds a new adapter from the given list and replaces the grid's previous one.
     */
    private void setupGrid(ArrayList<FileItem> items ) {

         adapter = new PictureFewAdapter(context, items, itemWidth,itemHeight);

        gridView.setAdapter(adapter);
        gridView.setRecyclerListener(recyclerListener);
    }

    /**
     * When a grid cell moves to the scrap heap, a CancelableBitmapTask kept in its tag is canceled
     * and the tag is cleared, so the view is reused with no pending load attached.
     */
    private final AbsListView.RecyclerListener recyclerListener = new AbsListView.RecyclerListener() {
        @Override
        public void onMovedToScrapHeap(View view) {
            ImageView imageView = (ImageView) view;
            if (imageView != null) {
                Object tag = imageView.getTag();
                if (tag != null && tag instanceof CancelableBitmapTask) {
                    CancelableBitmapTask cancelableTask = (CancelableBitmapTask) tag;
                    cancelableTask.cancelLoad();
                    imageView.setTag(null);
                }
            }
        }
    };

    /**
     * Only the first file's mediaId is checked against the selection. The overlay and tinted
     * foreground show only when select mode is also on; otherwise both are removed.
     */
    private void updateSelection(ArrayList<FileItem> items, boolean inSelectMode, ArrayList<Long> selectionSet) {
        if (selectionSet.contains(items.get(0).mediaId) && inSelectMode) {
            imageContainer.setVisibility(View.VISIBLE);
            gridView.setForeground(new ColorDrawable(getResources().getColor(R.color.picture_selected, null)));
        } else {
            imageContainer.setVisibility(View.GONE);
            gridView.setForeground(null);
        }
    }



    /**
     * items must not be empty, because the name and selection are taken from items.get(0). count
     * is shown as given and need not equal items.size().
     */
    public void bind(ArrayList<FileItem> items, int count, boolean inSelectMode, ArrayList<Long> selectionSet) {
        setName(items.get(0));
        setCount(count);
        setupGrid(items);
        updateSelection(items, inSelectMode, selectionSet);
    }


    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
        this.nameView = (TextView) findViewById(R.id.list_item_name);
        this.countView = (TextView) findViewById(R.id.list_item_count);
        this.gridView = (GridView) findViewById(R.id.list_item_gridview);
        this.imageContainer = findViewById(R.id.image_container);
        // The grid is disabled and made non-clickable so its cells neither react to taps nor show
        // a pressed state.
        gridView.setEnabled(false);
        gridView.setClickable(false);
        gridView.setPressed(false);
    }
}
