/*
 * Lays out up to four square photo thumbnails in a single row, with a label showing how many more
 * files exist placed over the fourth cell. setPhotos sizes the pool of photo views and the label
 * to the file count, then starts the thumbnail loads. onMeasure derives the cell size from the
 * width and measures every visible child as that square. onLayout places the photo cells left to
 * right.
 */
package com.ixlalor.smart.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Point;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixlalor.filemanager.R;
import com.ixlalor.filemanager.util.FileThumbnails;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SquareNestLayout extends ViewGroup {

    private int spacing;
    private int cellSize;
    private List<ImageView> photoViews = new ArrayList<>();
    private TextView hiddenCountView;

    public SquareNestLayout(Context context) {
        this(context, null);
    }

    public SquareNestLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SquareNestLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        final TypedArray a = getContext().obtainStyledAttributes(attrs,
                R.styleable.SquareNestLayout, defStyleAttr, 0);
        // Index 0 of the SquareNestLayout styleable gives the gap between cells, or 0 when it is
        // unset.
        spacing = a.getDimensionPixelOffset(0, 0);
        a.recycle();
    }
    private void measureChildren() {
        final int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            measureSquare(child, cellSize);
        }
    }


    /**
     * Grows by inflating and appending photo views, or shrinks by removing views from the tail.
     * Either way, the first count views survive and keep their order.
     */
    private void ensurePhotoViews(int count){
        int oldSize = photoViews.size();
        if (count > oldSize){
            LayoutInflater inflater = LayoutInflater.from(getContext());
            for (int i = 0; i < count-oldSize; i ++){
                ImageView photoView = (ImageView) inflater.inflate(R.layout.smart_square_photo,null);
                addView(photoView);
                photoViews.add(photoView);
            }
        }else if (count < oldSize){
            // subList is a view over photoViews. The views are detached from the layout before
            // their entries are dropped from the list.
            List<ImageView> overflow = photoViews.subList(count,photoViews.size());
            for (ImageView of : overflow){
                removeView(of);
            }
            photoViews.removeAll(overflow);
        }
    }

    private void measureSquare(View child, int cellSize) {
        final int widthMeasureSpec = MeasureSpec.makeMeasureSpec(cellSize, MeasureSpec.EXACTLY);
        final int heightMeasureSpec = widthMeasureSpec;
        child.measure(widthMeasureSpec, heightMeasureSpec);
    }

    private void updateHiddenCount(int count){
        if (hiddenCountView !=null){
            hiddenCountView.setText(getResources().getString(R.string.smart_hidden_count,count));
        }
    }

    private void updateVisibleCount(int count){
        // More than four files still shows only four photos. Example: 7 files give 4 photos and a
        // label showing the count 3.
        ensurePhotoViews(count > 4?4:count);
        if (count > 4){
            // The label must be the child right after the four photos, at index 4, so that it
            // draws over the fourth cell. Otherwise it is replaced by a freshly inflated one
            // appended at the end.
            if (hiddenCountView ==null || indexOfChild(hiddenCountView) != 4){
                if (hiddenCountView !=null){
                    removeView(hiddenCountView);
                }
                hiddenCountView =(TextView) LayoutInflater.from(getContext())
                        .inflate(R.layout.smart_square_hidden_count,null);
                addView(hiddenCountView);
            }
            updateHiddenCount(count-4);
        }else if (hiddenCountView !=null){
            removeView(hiddenCountView);
            hiddenCountView = null;
        }

    }

    public void setPhotos(List<File> files){
        // A null list leaves the current photos unchanged, while an empty list removes all photos
        // and the label.
        if (files ==null){
            return;
        }
        updateVisibleCount(files.size());
        int size = getResources().getDimensionPixelSize(R.dimen.image_icon_size);
        Point mThumbnailSize = new Point(size,size);
        int resourceCount = files.size();
        int neededCount = photoViews.size();
        // Only the first photoViews.size() files, at most four, get thumbnails, each requested at
        // the image_icon_size square.
        for (int i = 0 ; i < resourceCount && i < neededCount; i ++){
            File resource = files.get(i);
            FileThumbnails.showFileThumbnail(photoViews.get(i),Uri.fromFile(resource),resource,mThumbnailSize);
        }
    }
    /**
     * Cell i starts at x = paddingLeft + (cellSize + spacing) * i with top at paddingTop. The label reuses the
     * last cell's bounds.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        final int itemCount = photoViews.size();
        for (int i = 0; i < itemCount; i++) {
            final View child = photoViews.get(i);
            // With paddingLeft 20, cellSize 225 and spacing 20, cell 3 starts at 20 + 245 * 3 =
            // 755.
            final int left = getPaddingLeft() + (cellSize + spacing) * i;
            if (child.getVisibility() != GONE) {
                child.layout(left, getPaddingTop(), left + cellSize, getPaddingTop() + cellSize);
            }
            if (i == itemCount -1){
                if (hiddenCountView !=null){
                    hiddenCountView.layout(left, getPaddingTop(), left + cellSize, getPaddingTop() + cellSize);
                }
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int paddingH = getPaddingLeft() + getPaddingRight();
        final int paddingV = getPaddingTop() + getPaddingBottom();
        final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        // Four cells and three gaps share the width inside the padding. Example: width 1000, total
        // horizontal padding 40 and spacing 20 give (1000 - 40 - 60) / 4 = 225. The height is one
        // cell plus the vertical padding.
        cellSize = (widthSize - paddingH - spacing * 3) / 4;
        final int heightSize = cellSize + paddingV;
        measureChildren();
        final int widthResolved = resolveSizeAndState(widthSize, widthMeasureSpec, 0);
        final int heightResolved = resolveSizeAndState(heightSize, heightMeasureSpec, 0);
        setMeasuredDimension(widthResolved, heightResolved);
    }
}
