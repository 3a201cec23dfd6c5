/*
 * Lookup tables that link category codes to drawables and to string keys for each category's last
 * count and size. The six-entry arrays share one fixed order: picture, video, audio, document,
 * apk, archive. They are read by index. getSummaryResId maps a code from CATEGORY to that index,
 * while getCategoryIcon uses its own numbering from 1 to 23.
 */
package com.velvatra.superappsource.helper;

import com.velvatra.common.DrawableResIds;

public abstract class CategoryResources {
   /**
    * The codes are not in index order (index 1 holds 4 and index 2 holds 2), so lookups must
    * search rather than index by code. CATEGORY is this same array object, so a write through
    * either name shows in both.
    */
   public static final int[] fileTypes = new int[]{1, 4, 2, 3, 16, 32};
   /** The categories' order ids (the super app provider's getOrderIds): the file types above. */
   public static final int[] CATEGORY = fileTypes;
   /**
    * Index i here pairs with fileTypes[i], which is how getSummaryResId picks an icon; the
    * background and parent-child arrays keep the same six-slot order.
    */
   public static final int[] categoryIconRes = new int[]{com.velvatra.common.R.drawable.ic_category_pic, com.velvatra.common.R.drawable.ic_category_video, com.velvatra.common.R.drawable.ic_category_audio, com.velvatra.common.R.drawable.ic_category_doc, com.velvatra.common.R.drawable.ic_category_apk, com.velvatra.common.R.drawable.ic_category_archive};
   public static final int[] categoryBgRes = new int[]{DrawableResIds.main_category_picture_bg, DrawableResIds.main_category_vedio_bg, DrawableResIds.main_category_audio_bg, DrawableResIds.main_category_document_bg, DrawableResIds.main_category_apk_bg, DrawableResIds.main_category_compress_bg};
   /**
    * Fifteen keys: the first six follow the six-slot order above, and the rest have no matching
    * drawable entry. categorySizeKeys lines up with this array index for index.
    */
   public static final String[] categoryCountKeys = new String[]{"last_image_count", "last_video_count", "last_audio_count", "last_doc_count", "last_apk_count", "last_compress_count", "last_download_count", "category_clouddisk_count", "last_qq_count", "last_micromsg_count", "last_apk_nine_count", "last_apk_ten_count", "last_apk_eleven_count", "category_oaps_count", "last_install_app_count"};
   public static final String[] categorySizeKeys = new String[]{"last_image_size", "last_video_size", "last_audio_size", "last_doc_size", "last_apk_size", "last_compress_size", "last_download_size", "category_clouddisk_size", "last_qq_size", "last_micromsg_size", "last_apk_nine_size", "last_apk_ten_size", "last_apk_eleven_size", "category_oaps_size", "last_install_app_size"};
   public static final int[] parentChildCategoryIcons = new int[]{DrawableResIds.ic_parent_child_category_pic, DrawableResIds.ic_parent_child_category_video, DrawableResIds.ic_parent_child_category_audio, DrawableResIds.ic_parent_child_category_doc, DrawableResIds.ic_parent_child_category_apk, DrawableResIds.ic_parent_child_category_archive};

   /**
    * Maps its own code range, not the fileTypes codes: 1 to 6 give main icons, 7 to 12
    * backgrounds, 13 to 18 parent-child icons and 19 to 23 single drawables. Within 7 to 12, code
    * 11 gives the compress background and 12 the apk background, the reverse of their order in
    * categoryBgRes.
    */
   public static int getCategoryIcon(int fileType) {
      int resId;
      switch (fileType) {
         case 1:
            resId = com.velvatra.common.R.drawable.ic_category_pic;
            break;
         case 2:
            resId = com.velvatra.common.R.drawable.ic_category_video;
            break;
         case 3:
            resId = com.velvatra.common.R.drawable.ic_category_audio;
            break;
         case 4:
            resId = com.velvatra.common.R.drawable.ic_category_doc;
            break;
         case 5:
            resId = com.velvatra.common.R.drawable.ic_category_apk;
            break;
         case 6:
            resId = com.velvatra.common.R.drawable.ic_category_archive;
            break;
         case 7:
            resId = DrawableResIds.main_category_picture_bg;
            break;
         case 8:
            resId = DrawableResIds.main_category_vedio_bg;
            break;
         case 9:
            resId = DrawableResIds.main_category_audio_bg;
            break;
         case 10:
            resId = DrawableResIds.main_category_document_bg;
            break;
         case 11:
            resId = DrawableResIds.main_category_compress_bg;
            break;
         case 12:
            resId = DrawableResIds.main_category_apk_bg;
            break;
         case 13:
            resId = DrawableResIds.ic_parent_child_category_pic;
            break;
         case 14:
            resId = DrawableResIds.ic_parent_child_category_video;
            break;
         case 15:
            resId = DrawableResIds.ic_parent_child_category_audio;
            break;
         case 16:
            resId = DrawableResIds.ic_parent_child_category_doc;
            break;
         case 17:
            resId = DrawableResIds.ic_parent_child_category_apk;
            break;
         case 18:
            resId = DrawableResIds.ic_parent_child_category_archive;
            break;
         case 19:
            resId = com.velvatra.common.R.drawable.ic_parent_child_cloud_icon;
            break;
         case 20:
            resId = com.velvatra.common.R.drawable.ic_parent_child_otg_icon;
            break;
         case 21:
            resId = com.velvatra.common.R.drawable.ic_parent_child_sdcard_icon;
            break;
         case 22:
            resId = com.velvatra.common.R.drawable.ic_cloud_belrafen;
            break;
         case 23:
            resId = com.velvatra.common.R.drawable.ic_private_safe;
            break;
         // Codes outside 1 to 23, including 0 and negatives, give -1, so callers must check the
         // result before using it as a drawable.
         default:
            resId = -1;
      }

      return resId;
   }

   /** The summary resource of the category with [orderId]: its icon (same index); -1 when unknown. */
   public static int getSummaryResId(int orderId) {
      // Linear scan over the six codes, where the first match wins. Example: orderId 4 matches at
      // i = 1 and returns categoryIconRes[1], the video icon; orderId 5 matches nothing and gives
      // -1.
      for (int i = 0; i < CATEGORY.length; i++) {
         if (CATEGORY[i] == orderId) {
            return categoryIconRes[i];
         }
      }
      return -1;
   }
}
