package tablayout;

import com.oplus.filemanager.R;

/**
 * The dimen resource ids of the tab layout under short names, as the screens use them.
 */
public final class TabLayoutDimens {
    private TabLayoutDimens() {
    }

    /** The height of the small tab layout (the apk page's installed / not installed tabs). */
    public static final int tablayout_small_layout_height = R.dimen.tablayout_small_layout_height;
}
