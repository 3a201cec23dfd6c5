package res;

import com.oplus.filemanager.R;

/** The panels of an AlertDialog's window that the file-operation dialogs adjust. */
public abstract class DialogIds {
    public static int contentPanel = R.id.contentPanel;
    public static int customPanel = R.id.customPanel;
    public static int scrollView = R.id.scrollView;
}
