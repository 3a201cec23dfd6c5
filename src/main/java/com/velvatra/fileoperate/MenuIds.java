/*
 * Int ids for the cancel and compress panel menus, held as static fields.
 */
package com.velvatra.fileoperate;

public abstract class MenuIds {
   public static int menu_panel_cancel = 2131623961;
   public static int menu_panel_compress = 2131623962;
}
