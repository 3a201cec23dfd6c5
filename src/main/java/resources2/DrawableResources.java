/*
 * Holds int values under drawable-style names as public static fields of an abstract class with no
 * other members, read by class name without an instance. Values are set at class initialization
 * and, being non-final, can be reassigned by any code at runtime.
 */
package resources2;

public abstract class DrawableResources {
    public static int bg_card_common = 2131231354;

    public static int main_category_app_backgroud_local = 2131231930;

    public static int bg_main_card = 2131231357;

    public static int remote_card_icon = 2131232050;

    public static int bg_clear_parent = 2131231356;

    public static int hover_bg = 2131231713;

    public static int clean_up_hover_bg = 2131231376;

    public static int icon_floating_btn_clear = 2131231899;

    public static int maincategory_listitem_backgroud_oval = 2131231948;

    public static int icon_private_safe = 2131231901;

    public static int icon_cloud_belrafen = 2131231897;

    public static int ic_download = 2131231756;

    public static int ic_encrypt_category = 2131231763;

    public static int ic_recently_deleted_category = 2131231874;

    public static int navi_ic_main_category = 2131232001;

    /**
     * ic_main_category and ic_main_category_selected are separate fields, as are ic_main_recent
     * and ic_main_recent_selected below. Nothing here chooses between them, so callers pick the
     * field for each state.
     */
    public static int ic_main_category = 2131231828;

    public static int ic_main_category_selected = 2131231829;

    public static int navi_ic_main_recent = 2131232002;

    public static int ic_main_recent = 2131231832;

    public static int ic_recent_doc_pad = 2131231872;

    public static int ic_main_recent_selected = 2131231833;

    public static int ic_clear_side_up = 2131231742;

    public static int ic_clear_side_pressed = 2131231741;

    /**
     * menu_ic_voice has disable and normal variants as two further fields, and all three are
     * independent entries.
     */
    public static int menu_ic_voice = 2131231961;

    public static int menu_ic_voice_disable = 2131231962;

    public static int menu_ic_voice_normal = 2131231963;

    public static int ic_category_add = 2131231727;

    public static int ic_edit_delete = 2131231759;

    public static int ic_splash_logo = 2131231890;

    public static int ic_panel_fold_normal = 2131231856;

    public static int ic_drag_view_small = 2131231757;

    public static int color_text_ripple_bg = 2131231382;

    public static int ic_sidebar_sort = 2131231887;

    public static int ic_search_view = 2131231885;

    /**
     * The label pair is declared unselected first, the reverse of the category and recent pairs
     * above; declaration order carries no meaning here.
     */
    public static int ic_main_label_unselected = 2131231831;

    public static int ic_main_label_selected = 2131231830;

    public static int ic_launcher_background = 2131231821;

    public static int ic_launcher_foreground = 2131231823;
}
