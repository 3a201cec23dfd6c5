/*
 * Row of view type 18 holding a fixed size value; formatSize turns it into display text by passing
 * it with the given context to DateFormatter.formatDate.
 */
package app.clean.model;

import android.content.Context;

import com.ixlalor.smart.ui.util.DateFormatter;

public class SizeItem implements ListItem {

    private final long size;

    public SizeItem(long size) {

        this.size = size;
    }

    @Override
    public int getViewType() {
        return 18;
    }

    public String formatSize(Context context) {
        return DateFormatter.formatDate(context, size);
    }
}
