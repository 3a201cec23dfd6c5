/*
 * Holds drawable resource identifiers as public, non-final static fields, so every read fetches
 * the current value and any code can reassign them.
 */
package globalsearch;

public abstract class DrawableRes {
    /**
     * The card_ entries come first, followed by the ic_filter_icon_ variants, which differ only by
     * suffix.
     */
    public static int card_bg_shap = 2131231369;
    public static int card_icon_new = 2131231371;
    public static int dingtalk_source_icon = 2131231689;
    public static int feishu_source_icon = 2131231700;
    public static int ic_filter_icon_new = 2131231806;
    public static int ic_filter_icon_new_disable = 2131231807;
    public static int ic_filter_icon_no_select = 2131231808;
    public static int ic_filter_icon_selected = 2131231809;
    public static int ic_filter_icon_selected_disable = 2131231810;
    public static int ic_remote_pc = 2131231879;
    public static int ic_search_history_delete = 2131231884;
    public static int icon_kdocs = 2131231900;
    public static int otg_icon = 2131232019;
    public static int pad_icon = 2131232020;
    public static int phone_icon = 2131232028;
    /**
     * The remaining names are kept exactly as spelled, because the resources are looked up by
     * these field names.
     */
    public static int qq_source_icon = 2131232045;
    public static int round_corner_bg = 2131232055;
    public static int sdcard_icon = 2131232056;
    public static int select_filter_container_bg = 2131232058;
    public static int select_list_item_bg_hover_selector = 2131232060;
    public static int selector_filter_icon = 2131232064;
    public static int selector_filter_icon_selected = 2131232065;
    public static int wechat_source_icon = 2131232096;
    public static int wework_source_icon = 2131232097;
}
