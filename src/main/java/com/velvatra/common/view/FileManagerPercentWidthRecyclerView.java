package com.velvatra.common.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.NonNull;

/**
 * The file list used by the selection fragments (RecyclerSelectionFragment, the search page): a
 * FileManagerRecyclerView that the layouts name under this type.
 */
public class FileManagerPercentWidthRecyclerView extends FileManagerRecyclerView {

    public FileManagerPercentWidthRecyclerView(@NonNull Context context) {
        super(context);
    }

    public FileManagerPercentWidthRecyclerView(@NonNull Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FileManagerPercentWidthRecyclerView(@NonNull Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
