/*
 * Int ids named after the compress confirm, security chip dialog, detail item and replace dialog
 * layouts.
 */
package com.velvatra.fileoperate;

public abstract class LayoutIds {
   public static int compress_confirm_layout = 2131492964;
   public static int dialog_security_chip = 2131493140;
   public static int fop_detail_recycler_item = 2131493167;
   public static int fop_dialog_replace_layout = 2131493168;
}
