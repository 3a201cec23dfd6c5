package appcore;

import com.oplus.filemanager.R;

/**
 * The string resource ids the album lists and the file service name.
 */
public final class AlbumStrings {
    private AlbumStrings() {
    }

    public static final int album_set_card_case_path = R.string.album_set_card_case_path;
}
