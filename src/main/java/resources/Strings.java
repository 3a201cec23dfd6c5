package resources;

import com.oplus.filemanager.R;

/** Strings of the app-update dialogs. */
public abstract class Strings {
    public static int sau_dialog_new_version = R.string.sau_dialog_new_version;
}
