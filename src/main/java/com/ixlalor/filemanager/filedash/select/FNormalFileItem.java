package com.ixlalor.filemanager.filedash.select;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixlalor.filemanager.item.FileItem;
import com.ixlalor.filemanager.model.OPFile;
import com.ixlalor.filemanager.util.StorageUtil;

/**
 * a file row of the FileDash category lists.
 */
public class FNormalFileItem extends LinearLayout {

    private final TextView nameView;


    public FNormalFileItem(Context context) {
        this(context, null);
    }

    public FNormalFileItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        nameView = new TextView(context);
        addView(nameView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
    }

    public void bind(FileItem item, SelectionManager selection) {
        nameView.setText(item.name);
    }

    /** The row keeps no loading of its own; a recycled row is simply bound again. */
    public void recycle() {
    }

    /** The older OPFile category lists bind their rows by the file and the FileDash selection. */
    public void bindView(OPFile file, SelectController selection) {
        nameView.setText(file.mName);
    }
}
