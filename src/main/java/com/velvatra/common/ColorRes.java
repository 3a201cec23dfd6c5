/*
 * Holds the library's color resource ids as static int fields, each named exactly like the R.color
 * entry it copies, whether that name is snake_case or camelCase. Screens read the ids through this
 * class, which has no state besides these values and no methods.
 */
package com.velvatra.common;

/**
 * The color resource ids of the common library under short names, as the screens use them.
 */
public final class ColorRes {
    /**
     * Private so no instance is ever made; every member is a static id.
     */
    private ColorRes() {
    }

    /**
     * Each value is taken from R.color when the class is initialized, so renaming or removing a
     * color resource means changing the matching right-hand side here, or this line stops
     * compiling.
     */
    public static final int black = R.color.black;
    public static final int black_30_percent = R.color.black_30_percent;
    public static final int color_text_ripple_bg_color = R.color.color_text_ripple_bg_color;
    public static final int color_transparent = R.color.color_transparent;
    public static final int color_white = R.color.color_white;
    /**
     * The coui-prefixed ids follow in both naming styles, each field name equal to its resource
     * name. Names that differ only by style, such as coui_color_background_with_card and
     * couiColorBackgroundWithCard, are separate resources with separate ids.
     */
    public static final int coui_transparence = R.color.coui_transparence;
    public static final int coui_color_label_on_color = R.color.coui_color_label_on_color;
    public static final int coui_color_hover = R.color.coui_color_hover;
    public static final int coui_color_background_with_card = R.color.coui_color_background_with_card;
    public static final int couiColorBackgroundElevatedWithCard = R.color.couiColorBackgroundElevatedWithCard;
    public static final int couiColorBackgroundWithCard = R.color.couiColorBackgroundWithCard;
    public static final int couiColorBar = R.color.couiColorBar;
    public static final int couiColorCard = R.color.couiColorCard;
    public static final int couiColorContainer4 = R.color.couiColorContainer4;
    public static final int couiColorContainer8 = R.color.couiColorContainer8;
    public static final int couiColorDisable = R.color.couiColorDisable;
    public static final int couiColorLabelPrimary = R.color.couiColorLabelPrimary;
    public static final int couiColorLabelQuaternary = R.color.couiColorLabelQuaternary;
    public static final int couiColorLabelSecondary = R.color.couiColorLabelSecondary;
    public static final int couiColorLabelTertiary = R.color.couiColorLabelTertiary;
    public static final int couiColorLabelTheme = R.color.couiColorLabelTheme;
    public static final int couiColorMask = R.color.couiColorMask;
    public static final int couiColorPrimaryNeutral = R.color.couiColorPrimaryNeutral;
    public static final int couiRoundCornerM = R.color.couiRoundCornerM;
    public static final int coui_btn_secondary_text_color = R.color.coui_btn_secondary_text_color;
    /**
     * The eight drag_shadow_ ids are grouped here, each again a copy of the R.color entry with the
     * same name.
     */
    public static final int drag_shadow_dot_edge_color = R.color.drag_shadow_dot_edge_color;
    public static final int drag_shadow_dot_inner_color = R.color.drag_shadow_dot_inner_color;
    public static final int drag_shadow_item_bottom_color = R.color.drag_shadow_item_bottom_color;
    public static final int drag_shadow_item_middle_color = R.color.drag_shadow_item_middle_color;
    public static final int drag_shadow_item_single_background = R.color.drag_shadow_item_single_background;
    public static final int drag_shadow_item_single_shadow_color = R.color.drag_shadow_item_single_shadow_color;
    public static final int drag_shadow_item_stride_color = R.color.drag_shadow_item_stride_color;
    public static final int drag_shadow_item_whole_shadow_color = R.color.drag_shadow_item_whole_shadow_color;
    /**
     * The remaining ids follow in alphabetical order after the groups.
     */
    public static final int highlight_color = R.color.highlight_color;
    public static final int hover_color = R.color.hover_color;
    public static final int normal_color = R.color.normal_color;
    public static final int switch_color_green_99 = R.color.switch_color_green_99;
    public static final int text_color_black_alpha_60 = R.color.text_color_black_alpha_60;
}
