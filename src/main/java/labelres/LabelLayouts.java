package labelres;

import com.oplus.filemanager.R;

/**
 * The R.layout ids of the main label page (MainFileLabelFragment), under the names its code reads.
 */
public abstract class LabelLayouts {
    public static final int main_parent_child_label = R.layout.main_parent_child_label;
}
