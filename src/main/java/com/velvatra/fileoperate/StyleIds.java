/*
 * Int ids for the progress alert dialog styles and the replace dialog button style, held as static
 * fields.
 */
package com.velvatra.fileoperate;

public abstract class StyleIds {
   public static int explicit_AlertDialog_Progress = 2131887955;
   public static int fop_ReplaceDialogButtonStyle = 2131887958;
   public static int fop_SecurityChip_AlertDialog_Progress_Cancelable = 2131887959;
}
