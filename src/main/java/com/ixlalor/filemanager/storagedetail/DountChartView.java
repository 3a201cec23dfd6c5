/*
 * Draws a storage-usage donut. Each entry of a percentage list becomes a filled wedge coloured by
 * its index, and the wedges are laid clockwise from the top. A centre circle in a fill colour is
 * then painted over them to leave a ring. Geometry comes from dimension resources rather than from
 * the measured size, so the chart sits in a fixed square at the view's top-left. Until
 * setPercentage supplies a list, the chart shows only the last category at 100 percent.
 */
package com.ixlalor.filemanager.storagedetail;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import com.ixlalor.filemanager.R;

import java.util.ArrayList;

public class DountChartView extends View {
    private float mRadius;
    private ArrayList<Float> mList;
    private RectF mRectF;
    /**
     * Number of slices; init seeds the list with exactly this many entries.
     */
    private final int mCategorySize;

    private final int mInnerColor;
    /**
     * Slice colours by list index, so a percentage list must follow this order and hold no more
     * than eight entries.
     */
    private final int[] arrColors;
    private float mInnerRadius;

    public DountChartView(Context context) {
        this(context, null);
    }

    public DountChartView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DountChartView(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public DountChartView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        mList = new ArrayList<Float>();
        mCategorySize = 8;

        mInnerColor = getResources().getColor(R.color.dount_center_fillcolor);
        arrColors = new int[]{
                getResources().getColor(R.color.storage_picture_symbol),
                getResources().getColor(R.color.storage_compress_symbol),
                getResources().getColor(R.color.storage_audio_symbol),
                getResources().getColor(R.color.storage_apk_symbol),
                getResources().getColor(R.color.storage_video_symbol),
                getResources().getColor(R.color.storage_doc_symbol),
                getResources().getColor(R.color.storage_other_symbol),
                getResources().getColor(R.color.storage_available_symbol)
        };
        init();
    }

    @Override
    public void onDraw(Canvas c) {
        // Starts at -90 degrees because drawArc measures angles clockwise from three o'clock, so
        // the first wedge begins at twelve o'clock.
        float CurrPer = -90;
        Paint innerPaintArc = new Paint();
        innerPaintArc.setAntiAlias(true);
        float percentage = 0;
        for (int i = 0; i < mList.size(); ++i) {
            Paint paintArc = new Paint();
            paintArc.setAntiAlias(true);

            // Turns a percent into sweep degrees rounded to two decimals, e.g. 33.33 gives
            // 119.988, then 11998.8, rounded to 11999, giving 119.99.
            percentage = Math.round(360 * (mList.get(i) / 100) * 100) / 100.0f;
            // Zero slices are skipped, so they neither draw nor advance the start angle.
            if (percentage != 0) {
                paintArc.setColor(arrColors[i]);
                // useCenter true draws full wedges to the centre; the inner circle below hides
                // their middle.
                c.drawArc(mRectF, CurrPer, percentage, true, paintArc);
                CurrPer += percentage;
            }
        }
        innerPaintArc.setColor(mInnerColor);
        // Centre (mRadius, mRadius) matches the middle of mRectF, which is a diameter-wide square
        // at the origin.
        c.drawCircle(mRadius, mRadius, mInnerRadius, innerPaintArc);
    }

    protected void disableHardwareAccelerated() {
        if (supportHardwareAccelerated() && !isHardwareAccelerated()) {
            setLayerType(LAYER_TYPE_SOFTWARE, null);
        }
    }

    public boolean supportHardwareAccelerated() {
        return !(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB);
    }

    private void init() {
        // Integer halving of the pixel size, so an odd diameter such as 201 gives a radius of 100.
        mRadius = getContext().getResources().getDimensionPixelSize(R.dimen.storage_circle_diameter)/2;
        mInnerRadius = getContext().getResources().getDimensionPixelSize(R.dimen.storage_inner_circle_diameter)/2;
        mRectF = new RectF(0, 0,
                getContext().getResources().getDimensionPixelSize(R.dimen.storage_circle_diameter),
                getContext().getResources().getDimensionPixelSize(R.dimen.storage_circle_diameter));
        //All categories start at 0; the last entry is available space, which defaults to 100.
        for(int i = 0; i < (mCategorySize - 1); ++i) {
            mList.add((float) 0);
        }
        mList.add((float) 100);
        disableHardwareAccelerated();
    }

    /**
     * Keeps the caller's list itself, so later edits to it show up on the next redraw.
     */
    public void setPercentage(ArrayList<Float> mList){
        this.mList = mList;
        invalidate();
    }
}
