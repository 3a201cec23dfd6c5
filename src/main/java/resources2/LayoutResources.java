package resources2;

import com.oplus.filemanager.R;

/**
 * Layouts of the main program under the names its shared view code uses; each is the id aapt gives
 * the main program, so a layout inflated by one of these is the one its res/layout file declares.
 */
public abstract class LayoutResources {
    public static int activity_splash = R.layout.activity_splash;

    public static int main_remote_device_list_item = R.layout.main_remote_device_list_item;

    public static int activity_label_list = R.layout.activity_label_list;

    public static int item_side_expandable = R.layout.item_side_expandable;

    public static int item_side_options = R.layout.item_side_options;

    public static int item_side_storage = R.layout.item_side_storage;

    public static int add_file_list_item = R.layout.add_file_list_item;

    public static int filelabel_lable_item = R.layout.filelabel_lable_item;

    public static int pull_refresh_header_default = R.layout.pull_refresh_header_default;

    public static int recent_parent_item = R.layout.recent_parent_item;

    public static int recent_list_bottom_tip = R.layout.recent_list_bottom_tip;

    public static int main_list_item = R.layout.main_list_item;

    public static int side_list_panel = R.layout.side_list_panel;

    public static int side_storage_panel = R.layout.side_storage_panel;

    public static int side_menu_browser_panel = R.layout.side_menu_browser_panel;

    public static int layout_cdp_view_container = R.layout.layout_cdp_view_container;

    public static int main_list_group_item = R.layout.main_list_group_item;

    public static int main_category_storage = R.layout.main_category_storage;

    public static int main_new_menus_file_browser = R.layout.main_new_menus_file_browser;

    public static int quick_document_activity = R.layout.quick_document_activity;
}
