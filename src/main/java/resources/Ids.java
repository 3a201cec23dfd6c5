package resources;

import com.oplus.filemanager.R;

/** View ids of the recycle bin screen, the app-update dialogs and the tooltip content. */
public abstract class Ids {
    public static int main_frame = R.id.main_frame;
    public static int navigation_def = R.id.navigation_def;
    public static int navigation_tool = R.id.navigation_tool;
    public static int root_layout = R.id.root_layout;
    public static int customPanel = R.id.customPanel;
    public static int progress = R.id.progress;
    public static int contentTv = R.id.contentTv;
    public static int scrollView = R.id.scrollView;
    public static int dismissIv = R.id.dismissIv;
}
