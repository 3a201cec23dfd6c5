package com.ixlalor.filemanager.directory;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.ixlalor.filemanager.common.ModeController;
import com.ixlalor.filemanager.model.OPFile;

/**
 * A folder row of the older directory list: its name.
 */
public class DirectoryFolderItemView extends FrameLayout {

    private TextView nameView;

    public DirectoryFolderItemView(Context context) {
        super(context);
    }

    public DirectoryFolderItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void bindView(OPFile file, ModeController modeController) {
        if (nameView == null) {
            nameView = new TextView(getContext());
            addView(nameView);
        }
        nameView.setText(file.mName);
    }

    /** The row loads nothing in the background, so there is nothing to stop. */
    public void stopAllLoadTask() {
    }
}
