/*
 * A LinearLayout row for one picture bucket: a title, a count, a small grid of thumbnails and an
 * overlay container that shows when the bucket is selected in edit mode. onFinishInflate looks up
 * the child views, so bindView must only run on an inflated view. Each bindView call builds a new
 * grid adapter from the given files and the icon size read at construction. When the grid recycles
 * a thumbnail view, any BaseAsyncTask stored in its tag is cancelled and the tag is cleared.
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
import com.ixlalor.filemanager.pick.PickPhotoListFragment;
import com.ixlalor.filemanager.utils.ColorUtil;

import java.util.ArrayList;

public class PirctureFewItemView extends LinearLayout{
    private Context mContext;
    private TextView mName;
    private TextView mCount;
    private GridView mGridView;
    private PictureListFewAdapter mAdapter;
    private ViewGroup mContainer;
    private int mIconWidth;
    private int mIconHeight;
    public PirctureFewItemView(Context context) {
        this(context, null);
    }

    public PirctureFewItemView(Context context, AttributeSet attrs) {
        this(context, attrs,0);
    }

    public PirctureFewItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    /**
     * Every shorter constructor chains here, so init runs once per instance; this four-argument
     * LinearLayout constructor needs API level 21 or later.
     */
    public PirctureFewItemView(Context context, AttributeSet attrs, int defStyleAttr,int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    private void  init(Context context){
        mContext = context;
        // Pixel sizes from dimension resources, handed to every adapter built in bindGridView.
        mIconWidth = getResources().getDimensionPixelSize(R.dimen.list_picture_fewicon_width);
        mIconHeight = getResources().getDimensionPixelSize(R.dimen.list_picture_fewicon_height);
    }

    @Override
    public void onFinishInflate(){
        super.onFinishInflate();
        mName = (TextView)findViewById(R.id.list_item_name);
        mCount = (TextView)findViewById(R.id.list_item_count);
        mGridView = (GridView) findViewById(R.id.list_item_gridview);
        mContainer = (ViewGroup)findViewById(R.id.iamge_container);
        mGridView.setEnabled(false);
        mGridView.setClickable(false);
        mGridView.setPressed(false);
    }

    /**
     * files must hold at least one entry, because its first file supplies the title and the bucket
     * id; an empty list throws IndexOutOfBoundsException. The count shows total as given, not
     * files.size().
     */
    public void bindView(ArrayList<OPFile> files,int total,boolean editor,ArrayList<Long> ids) {
        bindName(files.get(0));
        bindCount(total);
        bindGridView(files);
        bindCheck(files,editor,ids);
    }

    private void bindCheck(ArrayList<OPFile> files,boolean editor,ArrayList<Long> ids){
        // The overlay shows only when editor is true and the first file's bucket id is in ids; in
        // every other case it is GONE.
        if (ids.contains(files.get(0).mBucketId) && editor){
            mContainer.setVisibility(VISIBLE);
        }else {
            mContainer.setVisibility(GONE);
        }
    }

    private void bindGridView(ArrayList<OPFile> files){
        // A fresh adapter replaces the previous one on every bind.
        mAdapter = new PictureListFewAdapter(mContext,files,mIconWidth,mIconHeight);
        mGridView.setAdapter(mAdapter);
        mGridView.setRecyclerListener(mRecycleListener);
    }

    private void bindCount(int count){
        mCount.setTextColor(ColorUtil.createColorById(mContext,R.color.section_title_base,54));
        mCount.setText(""+count);
    }

    private void bindName(OPFile file){
        mName.setTextColor(ColorUtil.createColorById(mContext,R.color.section_title_base,54));
        // The camera prefix is checked before the screenshots prefix, and any other path falls
        // back to the bucket name.
        if (file.mPath.startsWith(PickPhotoListFragment.CAMERA_PATH_PRE)) {
            mName.setText(R.string.camera_group);
        } else if(file.mPath.startsWith(PickPhotoListFragment.SHOTS_PATH_PRE)) {
            mName.setText(R.string.hotscreen_group);
        } else {
            mName.setText(file.mBucketName);
        }
    }

    private final AbsListView.RecyclerListener mRecycleListener = new AbsListView.RecyclerListener() {
        @Override
        public void onMovedToScrapHeap(View view) {
            // The cast assumes every grid child is an ImageView.
            ImageView icon = (ImageView)view;
            if (icon != null){
                Object tag = icon.getTag();
                // Cancelling stops the old item's pending load, and clearing the tag lets the
                // recycled view start with no task attached.
                if (tag != null && tag instanceof BaseAsyncTask){
                    ((BaseAsyncTask)tag).cancelExcutor();
                    icon.setTag(null);
                }
            }
        }
    };
}
