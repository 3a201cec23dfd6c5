package labelres;

import com.oplus.filemanager.R;

/**
 * The R.menu ids of the main label page (MainFileLabelFragment), under the names its code reads.
 */
public abstract class LabelMenus {
    public static final int main_label_menu = R.menu.main_label_menu;
}
