package com.ixlalor.filemanager.directory;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * One step of a path bar: its text is the folder's name and it keeps the place it stands for
 * (a CropParams or an OPPath, as the bar that made it uses), handed back when it is tapped.
 */
public class PathNavigationItem extends TextView {

    private Object path;

    public PathNavigationItem(Context context) {
        super(context);
    }

    public PathNavigationItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPath(Object path) {
        this.path = path;
    }

    @SuppressWarnings("unchecked")
    public <T> T getPath() {
        return (T) path;
    }
}
