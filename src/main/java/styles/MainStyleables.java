package styles;

import com.oplus.filemanager.R;

/**
 * The main program's styleable attributes under the names its views read them by.
 */
public final class MainStyleables {
    private MainStyleables() {
    }

    public static final int[] SearchEntryView = R.styleable.SearchEntryView;
    public static final int SearchEntryView_recordIcon = R.styleable.SearchEntryView_recordIcon;
    public static final int SearchEntryView_showRecord = R.styleable.SearchEntryView_showRecord;
}
