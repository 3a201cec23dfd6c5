/*
 * Holds int values under dimension-style names as public static fields of an abstract class that
 * declares nothing else. Each field is assigned when the class is first initialized, before any
 * read of it completes. Fields are grouped only by shared name prefixes; no field refers to
 * another.
 */
package resources2;

public abstract class DimenResources {
    /**
     * None of these fields is final, so the compiler does not inline their values into callers.
     * Each read fetches the current value, and a runtime reassignment is seen even by code
     * compiled earlier.
     */
    public static int divider_background_height = 2131166951;

    public static int standard_scroll_height = 2131168249;

    public static int default_height = 2131166763;

    /**
     * The numbers in height_360 and width_640 are part of the names only. Each field returns its
     * initializer, so a size should not be derived from the name.
     */
    public static int height_360 = 2131167159;

    public static int width_640 = 2131168453;

    /**
     * Fields are neither final nor volatile, so a write on one thread is not guaranteed to be
     * visible to a read on another thread without synchronization.
     */
    public static int main_storage_height = 2131167678;

    public static int recyclerview_default_padding_top = 2131168135;

    public static int list_item_left_padding = 2131167212;

    /**
     * search_view_height and the later searchview_height are two distinct fields with different
     * values, so a caller must use the exact name it was written against.
     */
    public static int search_view_height = 2131168181;

    public static int default_margin_narrow = 2131166767;

    /**
     * The main_category_* block is contiguous by name, but its values do not rise in declaration
     * order. Stepping from one field's value to the next by arithmetic does not follow the
     * listing.
     */
    public static int main_category_view_padding_top = 2131167645;

    public static int main_category_phone_space_min_height = 2131167630;

    public static int main_category_phone_space_progress_height = 2131167632;

    public static int main_category_phone_space_progress_radius = 2131167633;

    public static int main_category_phone_space_desc_max_width = 2131167629;

    public static int main_category_phone_space_clean_max_width = 2131167628;

    public static int main_category_phone_space_padding = 2131167631;

    public static int main_tab_height = 2131167684;

    /**
     * This bottom padding pairs with main_category_view_padding_top above. Each side is its own
     * field, and updating one leaves its partner unchanged.
     */
    public static int main_category_view_padding_bottom = 2131167644;

    public static int main_category_app_parent_padding_left = 2131167612;

    public static int recent_list_show_all_default_height = 2131168105;

    public static int recent_group_div_height = 2131168090;

    public static int main_category_horizontal_padding = 2131167617;

    public static int main_category_app_item_min_width = 2131167610;

    public static int main_category_app_item_min_height = 2131167609;

    public static int main_category_app_bg_radius = 2131167606;

    public static int main_category_app_item_background_radius = 2131167607;

    public static int main_category_app_item_text_size = 2131167611;

    public static int navigation_min_height = 2131167932;

    public static int main_category_app_item_h_margin = 2131167608;

    public static int main_category_type_title_min_height = 2131167643;

    public static int main_supper_app_item_margin = 2131167683;

    public static int main_category_super_img_size = 2131167641;

    public static int main_category_super_img_padding = 2131167640;

    public static int main_category_title_text_size = 2131167642;

    public static int main_category_sub_desc_min_height = 2131167639;

    public static int main_category_content_margin = 2131167616;

    public static int main_category_item_min_width = 2131167623;

    public static int main_category_item_min_height = 2131167621;

    public static int main_category_item_min_margin_top = 2131167622;

    public static int main_category_item_icon_size_width = 2131167620;

    public static int main_category_item_icon_size_height = 2131167619;

    public static int main_category_item_title_size_height = 2131167625;

    public static int main_category_item_title_width = 2131167626;

    public static int main_category_sub_desc_margin_top = 2131167638;

    public static int main_category_browser_min_height = 2131167614;

    public static int main_category_browser_single_line_min_height = 2131167615;

    public static int main_category_item_sub = 2131167624;

    public static int main_category_source_item_padding_horizontal = 2131167635;

    public static int main_category_source_item_padding_vertical = 2131167636;

    public static int main_category_item_clicked_radius = 2131167618;

    public static int main_category_source_padding_bottom = 2131167637;

    public static int main_category_viewpager_padding_top = 2131167646;

    /**
     * The *_width fields that follow give one value per storage name. A storage kind without a
     * field here has no width entry in this class.
     */
    public static int main_phone_storage_width = 2131167671;

    public static int main_otg_and_sd_storage_width = 2131167669;

    public static int main_private_safe_width = 2131167672;

    public static int main_other_storage_width = 2131167670;

    public static int main_storage_min_height = 2131167679;

    public static int main_storage_position_min_height = 2131167680;

    public static int main_cloud_belrafen_storage_width = 2131167648;

    public static int main_cloud_belrafen_storage_min_width = 2131167647;

    public static int main_remote_device_width = 2131167677;

    public static int main_menu_text_size = 2131167665;

    public static int main_menu_sub_text_size = 2131167664;

    public static int main_recent_footer_vertical_padding = 2131167673;

    public static int main_recent_header_margin_top = 2131167674;

    public static int main_recent_img_size_height = 2131167675;

    public static int main_recent_img_size_width = 2131167676;

    public static int main_tool_bar_padding = 2131167689;

    public static int main_twopanel_second_size = 2131167690;

    public static int storage_space_desc_margin_bottom = 2131168251;

    public static int category_super_title_margin_top = 2131165405;

    public static int toolbar_margin_top = 2131168402;

    public static int main_app_Layout_translate_y = 2131167603;

    public static int main_app_layout_expand_height = 2131167604;

    public static int main_card_margin = 2131167605;

    public static int splash_text_size = 2131168248;

    public static int main_larger_title = 2131167656;

    /**
     * Drag and delete views each have normal and edit margin variants as separate fields. The
     * switch view below has only a normal margin end, with no edit counterpart here.
     */
    public static int main_list_drag_view_normal_margin_start = 2131167661;

    public static int main_list_drag_view_edit_margin_start = 2131167659;

    public static int main_list_drag_view_edit_margin_top = 2131167660;

    public static int main_list_delete_view_normal_margin_end = 2131167658;

    public static int main_list_delete_view_edit_margin_end = 2131167657;

    public static int main_list_switch_view_normal_margin_end = 2131167662;

    public static int toolbar_title_collapse_margin_top = 2131168424;

    public static int appbar_title_expanded_margin_bottom = 2131165357;

    public static int appbar_title_expanded_margin_start = 2131165359;

    public static int parent_min_width = 2131167981;

    public static int parent_max_width = 2131167980;

    public static int expandable_list_item_size = 2131166997;

    public static int expandable_list_item_size_width = 2131166998;

    /**
     * This pairs with list_item_left_padding near the top of the class; the two sides hold
     * separate values.
     */
    public static int list_item_right_padding = 2131167214;

    public static int parent_label_item_height = 2131167979;

    public static int bottom_tab_navigation_padding_bottom = 2131165377;

    public static int toolbar_title_width_diff = 2131168433;

    public static int appbar_title_expanded_margin_end = 2131165358;

    /**
     * toolbar_title_final_* and toolbar_title_init_* pairs exist for margin bottom here and for
     * height and text size further down. Each end of a pair is its own field.
     */
    public static int toolbar_title_final_margin_bottom = 2131168427;

    public static int toolbar_title_init_margin_bottom = 2131168431;

    public static int oplus_doc_sidebar_list_item_title_min_width = 2131167963;

    public static int oplus_doc_sidebar_list_item_gap = 2131167961;

    public static int oplus_doc_sidebar_list_item_margin = 2131167962;

    public static int oplus_doc_sidebar_icon_expanded_margin_start_medium = 2131167960;

    public static int coui_sidebar_list_item_icon_end_margin_start = 2131166496;

    public static int coui_sidebar_list_item_icon_start_margin_start = 2131166497;

    public static int coui_sidebar_list_item_widget_start_margin_end = 2131166499;

    public static int coui_sidebar_list_item_widget_end_margin_end = 2131166498;

    public static int oplus_doc_sidebar_list_item_wrapper_padding_horizontal = 2131167965;

    public static int oplus_doc_sidebar_list_item_wrapper_corner_radius = 2131167964;

    public static int toolbar_title_in_center_collapse_margin_top = 2131168429;

    /**
     * recent_group_div_line_height, recent_group_div_hight and the earlier recent_group_div_height
     * are three distinct fields with distinct values, so each must be used by its exact declared
     * name.
     */
    public static int recent_group_div_line_height = 2131168092;

    public static int recent_group_div_hight = 2131168091;

    public static int toolbar_title_edit_mode_margin = 2131168425;

    public static int pull_refresh_max_drag_distance = 2131168059;

    public static int pull_refresh_head_top_padding = 2131168058;

    public static int pull_refresh_head_bottom_padding = 2131168057;

    public static int line_width_range_count_height = 2131167199;

    public static int line_alpha_range_change_offset = 2131167197;

    public static int with_search_title_margin_range_min_height = 2131168455;

    public static int toolbar_title_alpha_range_max_count_height = 2131168423;

    public static int toolbar_title_init_height = 2131168430;

    public static int toolbar_title_final_height = 2131168426;

    public static int toolbar_title_final_text_size = 2131168428;

    public static int toolbar_title_init_text_size = 2131168432;

    public static int searchview_top_margin = 2131168184;

    public static int searchview_height = 2131168183;

    public static int list_to_ex_top_padding = 2131167218;

    public static int list_to_ex_bottom_padding = 2131167217;

    public static int title_margin_top_change_offset = 2131168375;

    public static int title_alpha_rang_min_count_height = 2131168374;

    public static int search_height_range_min_height = 2131168172;

    public static int search_width_range_min_count_height = 2131168182;

    public static int search_alpha_range_min_count_height = 2131168164;

    public static int appbar_title_expanded_height = 2131165356;

    public static int appbar_title_toolbar_height = 2131165361;

    public static int coui_appbar_title_expanded_with_search_height = 2131165570;

    public static int coui_appbar_title_expanded_with_search_margin_top = 2131165572;

    public static int coui_appbar_title_expanded_with_search_margin_bottom = 2131165571;

    public static int recent_list_title_vertical_padding = 2131168106;

    public static int recent_list_child_title_ver_padding = 2131168099;

    public static int color_text_ripple_bg_radius = 2131165453;

    public static int color_text_ripple_bg_padding_horizontal = 2131165451;

    public static int color_text_ripple_bg_padding_vertical = 2131165452;

    public static int action_file_browser_padding_start = 2131165271;

    public static int recent_group_divider_margin_top = 2131168093;

    public static int recent_expand_item_margin_top = 2131168076;

    public static int recent_child_content_title_margin = 2131168075;

    public static int recent_list_ver_padding = 2131168107;

    public static int recent_list_item_expand_height = 2131168104;

    /**
     * font_line_space_0, _1 and _2 are three separate fields, not an array. A caller choosing one
     * by index needs its own mapping from index to field.
     */
    public static int font_line_space_0 = 2131167081;

    public static int font_line_space_1 = 2131167082;

    public static int font_line_space_2 = 2131167083;

    public static int todo_toolbar_title_max_width = 2131168377;

    public static int default_large_title_size = 2131166764;

    public static int default_title_below_toolbar_height = 2131166773;

    public static int recent_recyclerview_padding_top = 2131168109;

    public static int coui_appbar_margin_top = 2131165548;

    public static int appbar_title_expanded_margin_top = 2131165360;

    public static int appbar_listview_padding_top = 2131165355;

    public static int recent_list_img_def_height = 2131168103;

    public static int recent_folder_title_height = 2131168086;

    public static int recent_img_list_top_margin = 2131168096;

    public static int recent_single_img_width = 2131168111;

    public static int recent_single_img_height = 2131168110;

    public static int default_status_and_tool_bar_height = 2131166770;

    public static int recent_file_list_top_margin = 2131168083;

    public static int recent_multimg_item_width = 2131168108;

    public static int recent_file_list_bottom_margin = 2131168081;

    public static int recent_folder_name_max_witdh = 2131168085;

    public static int recent_file_item_tiltle_min_width = 2131168080;

    public static int recnet_file_item_text_pading = 2131168115;

    public static int recent_list_bottom_tip = 2131168097;

    public static int recent_expand_item_text_size = 2131168077;

    public static int holder_view_item_scale = 2131167167;

    public static int recent_file_item_height = 2131168079;

    public static int recent_file_item_bottm_padding = 2131168078;

    public static int recent_title_item_height = 2131168112;

    public static int recent_icon_size = 2131168094;

    public static int recent_list_file_icon_height = 2131168100;

    public static int recent_list_child_title_size = 2131168098;

    /**
     * The file_label_* fields close the class; grid width and grid height are kept as two separate
     * entries.
     */
    public static int file_label_card_list_item_height = 2131167033;

    public static int file_label_file_grid_width = 2131167035;

    public static int file_label_file_grid_height = 2131167034;
}
