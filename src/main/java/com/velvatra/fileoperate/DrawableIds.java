/*
 * Int ids for the day and night security chip encryption loading drawables.
 */
package com.velvatra.fileoperate;

public abstract class DrawableIds {
   public static int security_chip_encryption_loading = 2131755016;
   public static int security_chip_encryption_loading_night = 2131755017;
}
