/*
 * Holds six int constants named for boolean settings, with values rising in name order: first
 * 2131034112, then 2131034115 to 2131034119.
 */
package app.drawable;

public final class BoolRes {
    public static final int abc_action_bar_embed_tabs = 2131034112;
    public static final int allow_stacked_button_bar = 2131034115;
    public static final int config_closeDialogWhenTouchOutside = 2131034116;
    public static final int op_abc_action_bar_embed_tabs = 2131034117;
    public static final int op_abc_config_showMenuShortcutsWhenKeyboardPresent = 2131034118;
    public static final int preferences_prefer_dual_pane = 2131034119;
}
