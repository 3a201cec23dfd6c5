/*
 * Holds dimension resource identifiers as public static fields. Because these fields are not
 * final, they are not compile-time constants: each use reads the current field value at run time,
 * and any code can reassign them. The fields are grouped by shared name prefix.
 */
package globalsearch;

public abstract class DimenRes {
    /**
     * These identifiers share the coui_ prefix and sit apart from the other groups.
     */
    public static int coui_common_category_text_padding_bottom_large_style = 2131165727;
    public static int coui_common_category_text_padding_top_Large_style = 2131165730;
    public static int coui_preference_category_text_height_large = 2131166303;
    /**
     * These two identifiers start with default_.
     */
    public static int default_footer_loading_height = 2131166762;
    public static int default_height = 2131166763;
    /**
     * These identifiers share the dialog_ prefix and go together for one dialog's spacing and
     * sizes.
     */
    public static int dialog_name_bottom_padding = 2131166853;
    public static int dialog_name_button_padding = 2131166854;
    public static int dialog_name_height = 2131166855;
    public static int dialog_name_top_padding = 2131166856;
    public static int dialog_name_tv_margin_button = 2131166857;
    public static int dialog_name_tv_margin_top = 2131166858;
    public static int dialog_padding_between_icon_text = 2131166859;
    public static int dialog_padding_between_name_and_source = 2131166860;
    public static int dialog_source_height = 2131166871;
    public static int image_spanable_left = 2131167169;
    public static int image_spanable_right = 2131167170;
    public static int item_source_tv_height = 2131167180;
    public static int more_button_margin_start_end = 2131167733;
    /**
     * These identifiers share the permission_card_ prefix.
     */
    public static int permission_card_desciption_margin_start_end = 2131167988;
    public static int permission_card_discription_text_size = 2131167989;
    public static int permission_card_ignore_button_margin_end = 2131167990;
    public static int permission_card_mini_height = 2131167991;
    public static int permission_card_open_button_margin_start = 2131167992;
    /**
     * These identifiers share the pull_refresh_ prefix.
     */
    public static int pull_refresh_down_fragment_max_drag_distance = 2131168056;
    public static int pull_refresh_head_bottom_padding = 2131168057;
    public static int pull_refresh_head_top_padding = 2131168058;
    public static int pull_refresh_max_drag_distance = 2131168059;
    /**
     * These identifiers share the search_filter prefix, together with search_filtrate_view_height.
     */
    public static int search_filter_key_words_height = 2131168165;
    public static int search_filter_key_words_horizontal_spacing = 2131168166;
    public static int search_filter_key_words_min_width = 2131168167;
    public static int search_filter_key_words_vertical_spacing = 2131168168;
    public static int search_filter_layout_radius = 2131168169;
    public static int search_filtrate_view_height = 2131168170;
    /**
     * These identifiers share the search_history_ prefix.
     */
    public static int search_history_chip_group_horizontal_spacing = 2131168173;
    public static int search_history_chip_group_vertical_spacing = 2131168174;
    public static int search_history_key_words_height = 2131168175;
    public static int search_history_key_words_min_width = 2131168176;
    public static int search_history_key_words_padding_horizontal = 2131168177;
    public static int search_history_key_words_radius = 2131168178;
    public static int search_history_key_words_text_size = 2131168179;
    public static int search_tab_divider = 2131168180;
    public static int search_view_height = 2131168181;
}
