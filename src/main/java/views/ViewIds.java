package views;

import com.oplus.filemanager.R;

/**
 * The main program's view ids under the names its views look them up by.
 */
public final class ViewIds {
    private ViewIds() {
    }

    public static final int animated_search_icon = R.id.animated_search_icon;
}
