package res;

import com.oplus.filemanager.R;

/** View ids the file-action dialogs look up: the progress bar of a progress dialog. */
public abstract class IdRes {
    public static int progress = R.id.progress;
}
