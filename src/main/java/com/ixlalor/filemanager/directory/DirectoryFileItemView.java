package com.ixlalor.filemanager.directory;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.ixlalor.filemanager.common.ModeController;
import com.ixlalor.filemanager.model.OPFile;
import com.ixlalor.filemanager.utils.DateTimeUtil;
import com.ixlalor.filemanager.utils.FileUtil;

/**
 * A file row of the older directory list: its name and, below it, its size and time; a file that
 * can't be picked is drawn dimmed.
 */
public class DirectoryFileItemView extends FrameLayout {

    private TextView nameView;

    public DirectoryFileItemView(Context context) {
        super(context);
    }

    public DirectoryFileItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void bindView(OPFile file, ModeController modeController, boolean enabled) {
        if (nameView == null) {
            nameView = new TextView(getContext());
            addView(nameView);
        }
        nameView.setText(file.mName + "\n" + FileUtil.getHumanReadableSize(getContext(), file.mSize)
                + "  " + DateTimeUtil.formatDetailTime(file.mModifyTime));
        setEnabled(enabled);
        setAlpha(enabled ? 1f : 0.3f);
    }

    /** The row loads nothing in the background, so there is nothing to stop. */
    public void stopAllLoadTask() {
    }
}
