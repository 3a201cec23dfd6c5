/*
 * Holds layout resource identifiers as public, non-final static fields, so every read fetches the
 * current value and any code can reassign them.
 */
package globalsearch;

public abstract class LayoutRes {
    public static int activity_global_search_more = 2131492898;
    public static int appbar_with_search_layout_secondary = 2131492937;
    public static int appbar_with_search_more = 2131492938;
    /**
     * divider_layout stands apart from the groups around it.
     */
    public static int divider_layout = 2131493141;
    public static int fragment_global_search_more = 2131493176;
    /**
     * pull_refresh_footer_default and pull_refresh_header_default form the pull-refresh pair.
     */
    public static int pull_refresh_footer_default = 2131493341;
    public static int pull_refresh_header_default = 2131493342;
    /**
     * These identifiers share the search_ prefix; the names are kept exactly as spelled, because
     * lookups use them.
     */
    public static int search_activity = 2131493363;
    public static int search_deep_tips_item = 2131493364;
    public static int search_file_category = 2131493365;
    public static int search_file_drive_item = 2131493366;
    public static int search_file_label_item = 2131493367;
    public static int search_file_more = 2131493368;
    public static int search_filter = 2131493369;
    public static int search_filter_container = 2131493370;
    public static int search_filter_group = 2131493371;
    public static int search_filter_item = 2131493372;
    public static int search_filter_title = 2131493373;
    public static int search_fragment = 2131493374;
    public static int search_history_keyword_item = 2131493375;
    public static int search_histroy = 2131493376;
    public static int search_remote_file_item = 2131493377;
    public static int search_thrid_app_file_item = 2131493378;
    public static int search_thrid_app_file_item_new = 2131493379;
    /**
     * These two identifiers share the third_app_permission_card prefix.
     */
    public static int third_app_permission_card = 2131493407;
    public static int third_app_permission_card_item = 2131493408;
}
