package superappres;

import com.oplus.filemanager.R;

/** Layouts of the super app screen. */
public abstract class SuperAppLayouts {
    public static int super_app_activity = R.layout.super_app_activity;
}
