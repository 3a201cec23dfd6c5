/*
 * A list row that shows one picture bucket as a name, a count, a grid of small preview images and
 * a selection overlay. The child views are looked up in onFinishInflate, so bindView only works on
 * a view inflated from a layout that holds those ids. Each bindView call builds a new grid adapter
 * from the given sub-list. The shared recycler listener cancels any BaseAsyncTask left in a grid
 * cell's tag when that cell goes to the scrap heap.
 */
package com.ixlalor.filemanager.classification.picture;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixlalor.filemanager.R;
import com.ixlalor.filemanager.loader.BaseAsyncTask;
import com.ixlalor.filemanager.model.OPFile;
import com.ixlalor.filemanager.utils.ColorUtil;

import java.util.ArrayList;

public class PirctureLotItemView extends LinearLayout {

    private TextView mName;
    private TextView mCount;
    private GridView mGridView;
    private PictureListFewAdapter mAdapter;
    private Context mContext;
    private ViewGroup mContainer;
    /**
     * Read once in init and passed to every adapter that bindGridView builds, so every preview
     * cell in the grid gets the same icon size.
     */
    private int mIconWidth;
    private int mIconHeight;

    public PirctureLotItemView(Context context) {
        this(context, null);
    }

    public PirctureLotItemView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PirctureLotItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public PirctureLotItemView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    private void init(Context context) {
        mContext = context;
        mIconWidth = getResources().getDimensionPixelSize(R.dimen.list_picture_loticon_width);
        mIconHeight = getResources().getDimensionPixelSize(R.dimen.list_picture_loticon_height);
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
        mName = (TextView)findViewById(R.id.list_item_name);
        mCount = (TextView)findViewById(R.id.list_item_count);
        mGridView = (GridView)findViewById(R.id.list_item_gridview);
        mContainer = (ViewGroup)findViewById(R.id.iamge_container);
        // The grid is for display only: it is disabled, not clickable and not pressed.
        mGridView.setEnabled(false);
        mGridView.setClickable(false);
        mGridView.setPressed(false);
    }

    /**
     * subList must have at least one element, because its first element supplies both the name and
     * the bucket id. The shown count comes from size, not from subList.size().
     */
    public void bindView(ArrayList<OPFile> subList, int size, boolean eidt, ArrayList<Long> selectIndex){
        bindName(subList.get(0));
        bindCount(size);
        bindGridView(subList);
        bindCheck(subList, eidt, selectIndex);
    }

    private void bindCheck(ArrayList<OPFile> subList,boolean eidt,ArrayList<Long> selectIndex){
        // The overlay is shown only when edit mode is on and the bucket id of the first file is in
        // selectIndex. For example, a selected bucket with eidt false is hidden.
        if(selectIndex.contains(subList.get(0).mBucketId) && eidt){
            mContainer.setVisibility(View.VISIBLE);
        }else{
            mContainer.setVisibility(View.GONE);
        }
    }

    private void bindGridView(ArrayList<OPFile> subList){
        // A fresh adapter is made on every bind, so a row that is reused for another bucket never
        // keeps the previous bucket's previews.
        mAdapter = new PictureListFewAdapter(mContext,subList,mIconWidth,mIconHeight);
        mGridView.setAdapter(mAdapter);
        mGridView.setRecyclerListener(mRecycleListener);
    }

    private void bindCount(int count){
        // bindName uses the same colour call, so the name and the count always share one text
        // colour.
        mCount.setTextColor(ColorUtil.createColorById(mContext, R.color.section_title_base, 0x36));
        mCount.setText("" + count);
    }

    private void bindName(OPFile file){
        mName.setTextColor(ColorUtil.createColorById(mContext, R.color.section_title_base, 0x36));
        // Two fixed path prefixes on primary shared storage get string resources instead of the
        // bucket name. For example, "/storage/emulated/0/DCIM/Camera/a.jpg" shows camera_group,
        // and any other path shows mBucketName.
        if(file.mPath.startsWith("/storage/emulated/0/DCIM/Camera")){
            mName.setText(R.string.camera_group);
        }else if(file.mPath.startsWith("/storage/emulated/0/Pictures/Screenshots")){
            mName.setText(R.string.hotscreen_group);
        }else{
            mName.setText(file.mBucketName);
        }
    }


    /**
     * The cast assumes that every grid cell is an ImageView. Clearing the tag after the cancel
     * means the cell goes back to the grid with no load task attached.
     */
    private final AbsListView.RecyclerListener mRecycleListener = new AbsListView.RecyclerListener() {
        @Override
        public void onMovedToScrapHeap(View view) {
            ImageView iconView = (ImageView)view;
            if(iconView==null){
                return;
            }
            Object oldTask = iconView.getTag();
            // The instanceof test alone already rejects null.
            if(oldTask==null || !(oldTask instanceof BaseAsyncTask)){
                return;
            }
            ((BaseAsyncTask)oldTask).cancelExcutor();
            iconView.setTag(null);
        }
    };

}
