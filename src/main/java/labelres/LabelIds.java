/*
 * Seventeen int constants, each equal to the R.id field of the same name, so label-page code
 * refers to its views through this class; a renamed or removed view id stops this file from
 * compiling.
 */
package labelres;

import com.oplus.filemanager.R;

/**
 * The R.id ids of the main label page (MainFileLabelFragment), under the names its code reads.
 */
public abstract class LabelIds {
    /**
     * Callers read these static final fields as LabelIds.name; being abstract, the class cannot be
     * instantiated directly.
     */
    public static final int action_select_all = R.id.action_select_all;
    public static final int action_setting = R.id.action_setting;
    public static final int actionbar_label_edit = R.id.actionbar_label_edit;
    public static final int actionbar_owork = R.id.actionbar_owork;
    public static final int add_label_fab = R.id.add_label_fab;
    public static final int add_label_fab_container = R.id.add_label_fab_container;
    public static final int appBarLayout = R.id.appBarLayout;
    public static final int collapsingToolbarLayout = R.id.collapsingToolbarLayout;
    public static final int common_permission_empty = R.id.common_permission_empty;
    public static final int coordinator_layout_main_parent_label = R.id.coordinator_layout_main_parent_label;
    public static final int empty_bottom_tip = R.id.empty_bottom_tip;
    public static final int empty_view_layout = R.id.empty_view_layout;
    public static final int label_bl = R.id.label_bl;
    public static final int label_recycle_view = R.id.label_recycle_view;
    public static final int main_label_empty_ll = R.id.main_label_empty_ll;
    public static final int searchView = R.id.searchView;
    public static final int toolbar = R.id.toolbar;
}
