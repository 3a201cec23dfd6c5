/*
 * One row of a storage breakdown that inflates its own label, size text and progress bar. It takes
 * the label text and bar tint from XML attributes and shows a StorageUsage once bind is called.
 * Its compareTo delegates to the bound usage, so a parent can sort cells.
 */
package com.ixlalor.filemanager.view.design;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixlalor.filemanager.R;
import com.ixlalor.filemanager.util.StorageUtil;

public class StorageCellLayout extends LinearLayout implements Comparable<StorageCellLayout> {

    private final TextView categoryText;
    private final TextView sizeText;
    private final OccupySpaceProgressBar progressBar;
    /**
     * Null until bind. Unbound cells compare as smaller than bound ones and equal to each other.
     */
    private StorageUsage storageInfo;

    private @Deprecated int order = 0;

    public StorageCellLayout(Context context) {
        this(context, null);
    }

    public StorageCellLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.layout_storage_cell, this, true);

        categoryText = findViewById(R.id.files_category);
        sizeText = findViewById(R.id.files_size);
        progressBar = findViewById(R.id.occupy_space);

        // Index 0 gives the label text, index 2 the progress tint, and index 1 the integer stored
        // in order.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.StorageCellLayout, 0, 0);
        categoryText.setText(a.getText(0));
        progressBar.setProgressTintList(a.getColorStateList(2));
        order = a.getInteger(1, order);
        a.recycle();
    }

    @Override
    public int compareTo(@NonNull StorageCellLayout o) {
        if (storageInfo == null) {
            if (o.storageInfo == null) {
                return 0;
            }
            return -1;
        }
        if (o.storageInfo == null) {
            return 1;
        }
        return storageInfo.compareTo(o.storageInfo);
    }

    public void bind(StorageUsage deviceStorageInfo, boolean animate) {
        storageInfo = deviceStorageInfo;
        sizeText.setText(StorageUtil.formatFileSize(getContext(), storageInfo.getUsed()));
        // Progress is applied through postOnAnimation, so it takes effect on the next animation
        // frame, not inside bind.
        long total = storageInfo.getTotal();
        if (total == 0) {
            // Avoid divided by zero.
            progressBar.postOnAnimation(() -> progressBar.setProgress(0));
        } else {
            // Scales used to the bar's range in float arithmetic. Example: max 100, used 3 and
            // total 12 give 300 / 12 = 25.
            int progress = (int) ((float) progressBar.getMax() * storageInfo.getUsed() / total);
            progressBar.postOnAnimation(() -> progressBar.setProgress(progress));
        }
    }
}
