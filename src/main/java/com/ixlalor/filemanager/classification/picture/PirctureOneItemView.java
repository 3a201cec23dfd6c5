/*
 * A list row for a bucket that shows one full photo, plus the bucket's name, a count and a
 * selection overlay. It uses the same naming, colour and overlay rules as the multi-image row. The
 * child views are found in onFinishInflate, and bindView must come after that.
 */
package com.ixlalor.filemanager.classification.picture;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixlalor.filemanager.R;
import com.ixlalor.filemanager.model.OPFile;
import com.ixlalor.filemanager.utils.ColorUtil;
import com.ixlalor.filemanager.utils.FileIconUtil;

import java.io.File;
import java.util.ArrayList;

public class PirctureOneItemView extends LinearLayout {

    private Context mContext;
    private TextView mName;
    private TextView mCount;
    private ImageView mIcon;
    private ViewGroup mContainer;

    public PirctureOneItemView(Context context) {
        this(context, null);
    }

    public PirctureOneItemView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PirctureOneItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public PirctureOneItemView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        mContext = context;
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
        mName = (TextView)findViewById(R.id.list_item_name);
        mCount = (TextView)findViewById(R.id.list_item_count);
        mIcon = (ImageView)findViewById(R.id.list_item_content);
        mContainer = (ViewGroup)findViewById(R.id.iamge_container);
    }

    /**
     * file supplies the name, the photo path and the bucket id. count is shown exactly as passed.
     */
    public void bindView(OPFile file,int count,boolean eidt,ArrayList<Long> selectIndex){
        bindName(file);
        bindCount(count);
        bindPhoto(file);
        bindCheckbox(file,eidt,selectIndex);
    }

    private void bindCheckbox(OPFile file,boolean eidt,ArrayList<Long> selectIndex){
        // The overlay is visible only when both conditions hold: edit mode is on and this bucket's
        // id is in selectIndex.
        if(selectIndex.contains(file.mBucketId) && eidt){
            mContainer.setVisibility(View.VISIBLE);
        }else{
            mContainer.setVisibility(View.GONE);
        }
    }

    private void bindPhoto(OPFile file){
        // A file Uri is built from the absolute path, and FileIconUtil receives both the Uri and
        // the raw path.
        Uri uri = Uri.fromFile(new File(file.mPath));
        FileIconUtil.bindFullPhoto(mIcon, uri ,file.mPath);
    }

    private void bindCount(int count){
        mCount.setTextColor(ColorUtil.createColorById(mContext, R.color.section_title_base, 0x36));
        mCount.setText(""+count);
    }

    private void bindName(OPFile file){
        mName.setTextColor(ColorUtil.createColorById(mContext, R.color.section_title_base, 0x36));
        // Paths under the camera or screenshots folders on primary storage get fixed string
        // resources. Every other path shows the bucket name.
        if(file.mPath.startsWith("/storage/emulated/0/DCIM/Camera")){
            mName.setText(R.string.camera_group);
        }else if(file.mPath.startsWith("/storage/emulated/0/Pictures/Screenshots")){
            mName.setText(R.string.hotscreen_group);
        }else{
            mName.setText(file.mBucketName);
        }
    }

}
