/*
 * Holds int values under color-style names as public static fields of an abstract class that
 * declares nothing else, so callers read them by class name without an instance. Each field gets
 * its value when the class is first initialized. None is final, so any code can reassign one, and
 * later reads see the new value.
 */
package resources2;

public abstract class ColorResources {
    public static int main_category_app_background = 2131102463;

    public static int main_category_item_bg_color = 2131102466;

    public static int main_privat_safe_bg_color = 2131102473;

    public static int main_cloud_belrafen_bg_color = 2131102468;

    public static int main_sd_card_bg_color = 2131102474;

    public static int toolbar_title_text_color = 2131102824;

    public static int main_otg_bg_color = 2131102470;

    public static int main_phone_storage_bg_color = 2131102472;

    public static int main_clean_bg_color = 2131102467;

    public static int main_phone_progress_bar_bg_color = 2131102471;

    public static int main_category_icon_tine = 2131102465;

    public static int navigation_label_color = 2131102694;

    public static int navigation_label_normal_color = 2131102695;

    public static int navigation_label_normal_color_selected = 2131102696;

    public static int text_black = 2131102814;

    public static int main_line_color = 2131102469;

    public static int category_cloud_description_color = 2131099860;

    /**
     * night_main_category_app_background and its _pressed variant are separate fields from
     * main_category_app_background; nothing in this class selects between them.
     */
    public static int night_main_category_app_background = 2131102697;

    public static int night_main_category_app_background_pressed = 2131102698;

    public static int parent_storage_progress_color = 2131102707;

    public static int parent_storage_progress_bar_bg_color = 2131102706;
}
