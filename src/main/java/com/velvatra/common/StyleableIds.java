/*
 * Pairs integer arrays with index constants: each int[] field lists a group of integer values, and
 * the int fields that use its name as a prefix give positions inside that array, counted from zero
 * in array order. A lookup indexes the array with the matching constant, so the counts must stay
 * in step; for example, the four-element FileThumbView array has constants 0 to 3. None of the
 * fields is final, so reassigning one changes every later lookup.
 */
package com.velvatra.common;

public abstract class StyleableIds {
   public static int CommonRecyclerViewFastScroller_common_scroller_enable = 0;
   public static int CommonRecyclerViewFastScroller_common_scroller_visible = 1;
   public static int CommonRecyclerViewFastScroller_common_thumb_drawable = 2;
   public static int CommonRecyclerViewFastScroller_common_thumb_height = 3;
   public static int CommonRecyclerViewFastScroller_common_thumb_visibleDuration = 4;
   public static int CommonRecyclerViewFastScroller_common_thumb_width = 5;
   public static int CommonRecyclerViewFastScroller_common_track_drawable = 6;
   public static int CommonRecyclerViewFastScroller_common_track_marginBottom = 7;
   public static int CommonRecyclerViewFastScroller_common_track_marginEnd = 8;
   public static int CommonRecyclerViewFastScroller_common_track_marginStart = 9;
   public static int CommonRecyclerViewFastScroller_common_track_marginTop = 10;
   /**
    * Eleven entries match the eleven constants above, with indices 0 (scroller enable) through 10
    * (track top margin); adding an entry in the middle shifts every later index.
    */
   public static int[] CommonRecyclerViewFastScroller = new int[]{2130968992, 2130968993, 2130968994, 2130968995, 2130968996, 2130968997, 2130968998, 2130968999, 2130969000, 2130969001, 2130969002};
   public static int FileManagerRecyclerView_fastScrollBarEnabled = 0;
   public static int FileManagerRecyclerView_fastScrollBarHorizontalThumbDrawable = 1;
   public static int FileManagerRecyclerView_fastScrollBarHorizontalTrackDrawable = 2;
   public static int FileManagerRecyclerView_fastScrollBarVerticalThumbDrawable = 3;
   public static int FileManagerRecyclerView_fastScrollBarVerticalTrackDrawable = 4;
   /**
    * Five entries serve indices 0 through 4, and the horizontal and vertical thumb and track
    * constants each address their own slot.
    */
   public static int[] FileManagerRecyclerView = new int[]{2130969874, 2130969875, 2130969876, 2130969877, 2130969878};
   public static int FileThumbView_border_color = 0;
   public static int FileThumbView_border_radius = 1;
   public static int FileThumbView_border_size = 2;
   public static int FileThumbView_oplus_thumb_stroke_style = 3;
   public static int[] FileThumbView = new int[]{2130968745, 2130968746, 2130968747, 2130970385};
   public static int HoverAwareLayout_hover_radius = 0;
   /**
    * Single-element arrays like this one have only index 0, so the lone constant before each of
    * them is zero.
    */
   public static int[] HoverAwareLayout = new int[]{2130969979};
   public static int PrivacyPolicyContentScrollView_max_height = 0;
   public static int[] PrivacyPolicyContentScrollView = new int[]{2130970276};
   public static int SelectListItemView_state_list_checked = 0;
   public static int[] SelectListItemView = new int[]{2130970610};
   public static int SmoothRoundedCornersConstraintLayout_corner_radius = 0;
   public static int SmoothRoundedCornersConstraintLayout_default_background = 1;
   public static int SmoothRoundedCornersConstraintLayout_solid_color = 2;
   public static int[] SmoothRoundedCornersConstraintLayout = new int[]{2130969047, 2130969720, 2130970574};
   public static int mediaframelayout_isLargeLayout = 0;
   public static int mediaframelayout_layout_radius = 1;
   public static int[] mediaframelayout = new int[]{2130970044, 2130970172};
}
