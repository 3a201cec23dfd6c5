/*
 * Maps style names to fixed integer values held in public static int fields, with no logic around
 * them. The fields are not final, so any code can reassign one at run time, and every later reader
 * then sees the new value; nothing here checks or restores them.
 */
package com.velvatra.common;

public abstract class StyleIds {
   public static int AppBaseTheme = 2131886131;
   public static int AppNoTitleTheme = 2131886132;
   public static int AppNoTitleTheme_ActionMode = 2131886133;
   public static int AppNoTitleTheme_PreferenceFragment = 2131886134;
   public static int AppNoTitleTheme_Splash = 2131886135;
   public static int AppNoTitleThemeTranslucent = 2131886136;
   public static int AppTheme = 2131886139;
   public static int BaseTheme = 2131886429;
   public static int COUIAlertDialog_CountEdit = 2131886440;
   public static int CommonAppBarStyle = 2131886743;
   public static int FileOpenActivityThemeWithDwg = 2131886753;
   public static int SettingAppBarStyle = 2131886917;
   public static int StatementAndGuideTheme = 2131886980;
   public static int SubtitleStyle = 2131886981;
   public static int TitleStyle = 2131887386;
   public static int Widget_COUI_EditTextView = 2131887571;
   public static int actionModeStyle = 2131887910;
   public static int fop_COUIAlertDialog_SingleEdit = 2131887956;
   public static int fop_COUIAlertDialog_SingleEdit_Center = 2131887957;
}
