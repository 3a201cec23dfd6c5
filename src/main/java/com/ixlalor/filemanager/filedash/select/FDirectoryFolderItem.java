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
 * a folder row of the FileDash folder list.
 */
public class FDirectoryFolderItem extends LinearLayout {

    private final TextView nameView;


    public FDirectoryFolderItem(Context context) {
        this(context, null);
    }

    public FDirectoryFolderItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        nameView = new TextView(context);
        addView(nameView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
    }

    public void bind(FileItem item) {
        nameView.setText(item.name);
    }

    /** The row keeps no loading of its own; a recycled row is simply bound again. */
    public void recycle() {
    }

    /** The older OPFile folder list binds its folder rows by the file alone. */
    public void bindView(OPFile file) {
        nameView.setText(file.mName);
    }

    public void stopAllLoadTask() {
        recycle();
    }
}
