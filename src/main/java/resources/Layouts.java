package resources;

import com.oplus.filemanager.R;

/** Layouts of the recycle bin screen. */
public abstract class Layouts {
    public static int activity_recycle_bin = R.layout.activity_recycle_bin;
}
