/*
 * Copies view id resources from R.id into public static int fields, each named like the R.id entry
 * it reads, so other code refers to ids through this class rather than R.id. The values are filled
 * once during class initialization; the abstract class holds only static fields, so it is used by
 * name and not instantiated. None of the fields is final, so they are not constant expressions:
 * they cannot serve as switch case labels or annotation values, and code that branches on an id
 * must compare with if and else. Reassigning a field changes what every later reader gets but not
 * R.id.
 */
package com.velvatra.common;

/**
 * 获取 ViewIdRes ID, 出现在 R.id 类 源码中
 */
public abstract class ViewIdResIds {
    /**
     * Entries are in ASCII order, which puts names with capitals first, such as
     * inputViewDialogFileName before input_first and loadingView before loading_progress_bar; a
     * new field goes in that same order.
     */
    public static int action_encryption = R.id.action_encryption;
    public static int action_select_all = R.id.action_select_all;
    public static int action_select_cancel = R.id.action_select_cancel;
    /**
     * actionbar_preview and actionbar_scan_mode sort after the action_ entries because an
     * underscore comes before lowercase letters in ASCII.
     */
    public static int actionbar_preview = R.id.actionbar_preview;
    public static int actionbar_scan_mode = R.id.actionbar_scan_mode;
    public static int ad_container_top = R.id.ad_container_top;
    /**
     * The eight ad_max_ fields sit together only because of sorting; which layout assigns each of
     * these ids is set in the layout resources, not here.
     */
    public static int ad_max_advertiser = R.id.ad_max_advertiser;
    public static int ad_max_button = R.id.ad_max_button;
    public static int ad_max_desc = R.id.ad_max_desc;
    public static int ad_max_desc_container = R.id.ad_max_desc_container;
    public static int ad_max_flag = R.id.ad_max_flag;
    public static int ad_max_icon = R.id.ad_max_icon;
    public static int ad_max_media_container = R.id.ad_max_media_container;
    public static int ad_max_title = R.id.ad_max_title;
    public static int ad_options_view = R.id.ad_options_view;
    public static int animate_off = R.id.animate_off;
    public static int animate_on = R.id.animate_on;
    public static int another_name_text = R.id.another_name_text;
    public static int another_name_view = R.id.another_name_view;
    public static int apk_icon = R.id.apk_icon;
    public static int app_icon_img = R.id.app_icon_img;
    public static int appbar_layout = R.id.appbar_layout;
    public static int btn_confirm = R.id.btn_confirm;
    public static int btn_confirm_big = R.id.btn_confirm_big;
    public static int btn_disagree_big = R.id.btn_disagree_big;
    public static int button = R.id.button;
    public static int card_parent_view = R.id.card_parent_view;
    /**
     * A value here is an id for findViewById and similar lookups; it finds a view only in a
     * hierarchy whose layout assigns that id, and findViewById returns null elsewhere.
     */
    public static int content = R.id.content;
    public static int content_layout = R.id.content_layout;
    public static int coordinator_layout = R.id.coordinator_layout;
    public static int defaults_off = R.id.defaults_off;
    public static int detail_tv = R.id.detail_tv;
    public static int divider_line = R.id.divider_line;
    public static int dragshadow_item_count = R.id.dragshadow_item_count;
    public static int dragshadow_item_cover = R.id.dragshadow_item_cover;
    public static int dragshadow_item_details = R.id.dragshadow_item_details;
    /**
     * The three dragshadow_item_image_ fields run one, three, two because sorting is by name, not
     * by meaning.
     */
    public static int dragshadow_item_image_one = R.id.dragshadow_item_image_one;
    public static int dragshadow_item_image_three = R.id.dragshadow_item_image_three;
    public static int dragshadow_item_image_two = R.id.dragshadow_item_image_two;
    public static int dragshadow_item_parent = R.id.dragshadow_item_parent;
    public static int dragshadow_item_title = R.id.dragshadow_item_title;
    public static int empty_content_layout = R.id.empty_content_layout;
    public static int empty_data_container = R.id.empty_data_container;
    public static int empty_des_tv = R.id.empty_des_tv;
    public static int empty_eav = R.id.empty_eav;
    public static int empty_toolbar_layout = R.id.empty_toolbar_layout;
    public static int empty_view_layout = R.id.empty_view_layout;
    public static int emptybottle = R.id.emptybottle;
    public static int file_browser_item_list_root = R.id.file_browser_item_list_root;
    public static int file_duration_tv = R.id.file_duration_tv;
    public static int file_grid_item_icon = R.id.file_grid_item_icon;
    public static int file_grid_item_icon_container = R.id.file_grid_item_icon_container;
    public static int file_grid_item_layout = R.id.file_grid_item_layout;
    public static int file_list_item_content = R.id.file_list_item_content;
    public static int file_list_item_detail = R.id.file_list_item_detail;
    public static int file_list_item_icon = R.id.file_list_item_icon;
    public static int file_list_item_icon_container = R.id.file_list_item_icon_container;
    public static int file_list_item_title = R.id.file_list_item_title;
    public static int file_size_text = R.id.file_size_text;
    public static int file_time_text = R.id.file_time_text;
    public static int file_type_text = R.id.file_type_text;
    public static int footer_layout = R.id.footer_layout;
    public static int footer_view = R.id.footer_view;
    public static int four = R.id.four;
    public static int full_screen_fast_scroller_background = R.id.full_screen_fast_scroller_background;
    public static int full_screen_fast_scroller_content = R.id.full_screen_fast_scroller_content;
    /**
     * glide_fail_tag_id, glide_tag_id and porgress_tag_id are ordinary R.id values;
     * View.setTag(int, Object) accepts a key only when it is an application resource id like these
     * and throws IllegalArgumentException for other ints.
     */
    public static int glide_fail_tag_id = R.id.glide_fail_tag_id;
    public static int glide_tag_id = R.id.glide_tag_id;
    public static int go_documents_ui_tips_tv = R.id.go_documents_ui_tips_tv;
    public static int grid_dragshadow_item_cons = R.id.grid_dragshadow_item_cons;
    public static int gridview_scrollchoice_checkbox = R.id.gridview_scrollchoice_checkbox;
    public static int guide_btn = R.id.guide_btn;
    public static int guide_center = R.id.guide_center;
    public static int guide_des = R.id.guide_des;
    public static int guide_icon = R.id.guide_icon;
    public static int guide_title = R.id.guide_title;
    public static int guide_tv = R.id.guide_tv;
    public static int inputViewDialogFileName = R.id.inputViewDialogFileName;
    public static int input_first = R.id.input_first;
    public static int item_highlighted = R.id.item_highlighted;
    public static int item_layout = R.id.item_layout;
    public static int iv_container = R.id.iv_container;
    public static int jump_mark = R.id.jump_mark;
    public static int label_content = R.id.label_content;
    public static int linear_button_big = R.id.linear_button_big;
    public static int list_dragshadow_item_cons = R.id.list_dragshadow_item_cons;
    public static int listview_scrollchoice_checkbox = R.id.listview_scrollchoice_checkbox;
    public static int ll_item_title = R.id.ll_item_title;
    public static int loadingView = R.id.loadingView;
    public static int loading_progress_bar = R.id.loading_progress_bar;
    public static int mark_dir = R.id.mark_dir;
    public static int mark_file_list_item_detail = R.id.mark_file_list_item_detail;
    /**
     * The navigation_ fields run from navigation_copy to navigation_upload_cloud in name order;
     * whichever resource file declares one of these ids decides what carries it, and this class
     * only copies the number.
     */
    public static int navigation_copy = R.id.navigation_copy;
    public static int navigation_cut = R.id.navigation_cut;
    public static int navigation_decompress = R.id.navigation_decompress;
    public static int navigation_delete = R.id.navigation_delete;
    public static int navigation_delete_label = R.id.navigation_delete_label;
    public static int navigation_detail = R.id.navigation_detail;
    public static int navigation_download = R.id.navigation_download;
    public static int navigation_label = R.id.navigation_label;
    public static int navigation_label_more = R.id.navigation_label_more;
    public static int navigation_more = R.id.navigation_more;
    public static int navigation_pin = R.id.navigation_pin;
    public static int navigation_rename = R.id.navigation_rename;
    public static int navigation_send = R.id.navigation_send;
    public static int navigation_upload_cloud = R.id.navigation_upload_cloud;
    public static int none = R.id.none;
    public static int normal_list_item_root = R.id.normal_list_item_root;
    /**
     * none, off and on keep the exact names of their R.id entries; renaming a field here does not
     * rename the resource, since only the right-hand side refers to R.
     */
    public static int off = R.id.off;
    public static int on = R.id.on;
    public static int parentChildLayout = R.id.parentChildLayout;
    /**
     * path_bar also appears in LayoutResIds, read from R.layout.path_bar; the two are distinct
     * resources, so a view lookup must use this one and inflation the other.
     */
    public static int path_bar = R.id.path_bar;
    public static int path_bar_left_gradient_img = R.id.path_bar_left_gradient_img;
    public static int path_bar_right_gradient_img = R.id.path_bar_right_gradient_img;
    public static int path_layout = R.id.path_layout;
    public static int path_scroll_view = R.id.path_scroll_view;
    public static int permission_root_layout = R.id.permission_root_layout;
    public static int porgress_tag_id = R.id.porgress_tag_id;
    public static int preview_content_container = R.id.preview_content_container;
    public static int preview_list_container = R.id.preview_list_container;
    public static int privacy_link = R.id.privacy_link;
    public static int privacy_policy_text = R.id.privacy_policy_text;
    public static int radius = R.id.radius;
    public static int recent_file_list_root = R.id.recent_file_list_root;
    public static int rect = R.id.rect;
    /**
     * The four recycle_bin_navigation_ fields are separate from the navigation_ group above:
     * navigation_delete and recycle_bin_navigation_delete_forever read different R.id entries, so
     * a check against one never matches the other.
     */
    public static int recycle_bin_navigation_delete_all = R.id.recycle_bin_navigation_delete_all;
    public static int recycle_bin_navigation_delete_forever = R.id.recycle_bin_navigation_delete_forever;
    public static int recycle_bin_navigation_details = R.id.recycle_bin_navigation_details;
    public static int recycle_bin_navigation_restore = R.id.recycle_bin_navigation_restore;
    public static int removable_app_icon = R.id.removable_app_icon;
    public static int rl_item_title = R.id.rl_item_title;
    public static int rootScrollView = R.id.rootScrollView;
    public static int root_path = R.id.root_path;
    public static int root_path_mark = R.id.root_path_mark;
    public static int root_view = R.id.root_view;
    public static int scroll_button = R.id.scroll_button;
    public static int scroll_text = R.id.scroll_text;
    public static int search_item_root = R.id.search_item_root;
    public static int sort_entry_anchor = R.id.sort_entry_anchor;
    public static int sort_entry_file_count_text = R.id.sort_entry_file_count_text;
    public static int sort_entry_order_img = R.id.sort_entry_order_img;
    public static int sort_entry_order_text = R.id.sort_entry_order_text;
    public static int sort_entry_view = R.id.sort_entry_view;
    public static int sort_item_img = R.id.sort_item_img;
    public static int sort_item_text = R.id.sort_item_text;
    public static int source_tv = R.id.source_tv;
    public static int star_rating_view = R.id.star_rating_view;
    public static int tab_layout = R.id.tab_layout;
    public static int textDsc = R.id.textDsc;
    public static int textView = R.id.textView;
    public static int thumbView = R.id.thumbView;
    public static int title_tv = R.id.title_tv;
    public static int toolbar = R.id.toolbar;
    /**
     * toolbar and toolbar_animation_id are distinct ids even though one name begins with the
     * other, so an equality check must name the exact field.
     */
    public static int toolbar_animation_id = R.id.toolbar_animation_id;
    public static int top_back_icon = R.id.top_back_icon;
    public static int trackView = R.id.trackView;
    public static int tv_group_title = R.id.tv_group_title;
    public static int txt_exit = R.id.txt_exit;
    public static int txt_statement = R.id.txt_statement;
    /**
     * As elsewhere in this class, the field is a plain int without a resource-type annotation, so
     * the compiler accepts it where a layout, menu or plurals id is expected, and such a mix-up is
     * not caught when compiling.
     */
    public static int txt_statement_detail_link = R.id.txt_statement_detail_link;
}
