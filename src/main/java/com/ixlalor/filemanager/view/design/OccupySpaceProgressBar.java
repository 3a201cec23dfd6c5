/*
 * A progress bar whose restored progress is discarded. After its state is restored, the bar starts
 * from zero and the next setProgress fills it from there.
 */
package com.ixlalor.filemanager.view.design;

import android.content.Context;
import android.os.Parcelable;
import android.util.AttributeSet;

import com.ixlalor.lib.widget.OPProgressBar;

public class OccupySpaceProgressBar extends OPProgressBar {
    public OccupySpaceProgressBar(Context context) {
        super(context);
    }

    public OccupySpaceProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public OccupySpaceProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public OccupySpaceProgressBar(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    // Progress always starts from zero again after a state restore.
    @Override
    public void onRestoreInstanceState(Parcelable state) {
        super.onRestoreInstanceState(state);
        // Placed after super so it overwrites whatever progress the base class restored.
        setProgress(0);
    }
}
