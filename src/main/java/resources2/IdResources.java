/*
 * Keeps the main program's view ids in public static int fields, each set from
 * com.oplus.filemanager.R when the class initializes. Because the fields are not final, Java
 * callers read the value at run time and do not inline it as a constant.
 */
package resources2;

import com.oplus.filemanager.R;

/**
 * View ids of the main program under the names its shared view code uses; each is the id aapt
 * gives the main program, so a view found by one of these is the one its layout declares.
 */
public abstract class IdResources {
    /**
     * No field here is final, so reassigning one at run time changes the id that every later
     * reader gets.
     */
    public static int actionbar_owork = R.id.actionbar_owork;

    public static int add_file_list_root = R.id.add_file_list_root;

    public static int category_title = R.id.category_title;

    public static int cloud_belrafen_storage = R.id.cloud_belrafen_storage;

    /**
     * This resolves through com.oplus.filemanager.R, so it is that package's id and a separate
     * constant from android.R.id.content.
     */
    public static int content = R.id.content;

    public static int coordinator_layout = R.id.coordinator_layout;

    public static int dfm_anchor_view = R.id.dfm_anchor_view;

    public static int dfm_storage = R.id.dfm_storage;

    /**
     * Fields are kept in ASCII order of name, from actionbar_owork to sd_card_storage_space_desc;
     * a new id goes in its sorted place.
     */
    public static int divider_line = R.id.divider_line;

    public static int drag_view = R.id.drag_view;

    public static int empty_iv = R.id.empty_iv;

    public static int emptybottle = R.id.emptybottle;

    public static int expand_title = R.id.expand_title;

    public static int file_list_item_icon = R.id.file_list_item_icon;

    public static int file_list_item_title = R.id.file_list_item_title;

    public static int iv_arrow = R.id.iv_arrow;

    public static int iv_header = R.id.iv_header;

    public static int label_view = R.id.label_view;

    public static int listview_scrollchoice_checkbox = R.id.listview_scrollchoice_checkbox;

    public static int ll_expand = R.id.ll_expand;

    public static int lock_icon = R.id.lock_icon;

    public static int main = R.id.main;

    public static int main_remote_device_item = R.id.main_remote_device_item;

    public static int mark_file_list_item_detail = R.id.mark_file_list_item_detail;

    /**
     * resources.Ids.navigation_tool is read from the same R.id constant, so both fields start with
     * one id.
     */
    public static int navigation_tool = R.id.navigation_tool;

    public static int option_icon = R.id.option_icon;

    public static int option_subtitle = R.id.option_subtitle;

    public static int option_title = R.id.option_title;

    public static int option_widget = R.id.option_widget;

    public static int option_wrapper = R.id.option_wrapper;

    public static int otg_external_storage_space_desc = R.id.otg_external_storage_space_desc;

    public static int otg_storage = R.id.otg_storage;

    public static int parent_container = R.id.parent_container;

    public static int parent_expend = R.id.parent_expend;

    public static int parent_left_text = R.id.parent_left_text;

    public static int phone_storage = R.id.phone_storage;

    public static int private_safe = R.id.private_safe;

    public static int recycler_view = R.id.recycler_view;

    public static int remote_device = R.id.remote_device;

    public static int remote_device_name = R.id.remote_device_name;

    public static int remote_device_status = R.id.remote_device_status;

    public static int remote_device_title = R.id.remote_device_title;

    public static int remote_mac_icon = R.id.remote_mac_icon;

    public static int rl_item_title = R.id.rl_item_title;

    public static int sd_card_storage = R.id.sd_card_storage;

    public static int sd_card_storage_space_desc = R.id.sd_card_storage_space_desc;
}
