/*
 * Holds int ids named after views: buttons, dialog title and subtitle, the compress name input,
 * the replace checkbox, location rows, toolbar and progress animation. The fields are public
 * static but not final, so the compiler does not inline them into callers. Each read sees the
 * current value, and any code can reassign one.
 */
package com.velvatra.fileoperate;

public abstract class ViewIds {
   public static int add = 2131296386;
   public static int anim_view = 2131296411;
   public static int appbar = 2131296426;
   public static int body = 2131296451;
   public static int btn_ok = 2131296472;
   public static int button1 = 2131296474;
   public static int button2 = 2131296475;
   public static int button3 = 2131296476;
   public static int cancel = 2131296487;
   public static int detail_label_group = 2131296669;
   public static int dialog_cancel = 2131296681;
   public static int dialog_sub_title = 2131296683;
   public static int dialog_title = 2131296684;
   public static int input_compress_name = 2131296906;
   public static int line_divider = 2131296988;
   public static int location_layout = 2131297017;
   public static int location_text = 2131297018;
   public static int location_title_tv = 2131297019;
   public static int modify_text = 2131297086;
   public static int name_tv = 2131297129;
   public static int progress_anim = 2131297386;
   public static int replace_file_cb = 2131297437;
   public static int toolbar = 2131297725;
   public static int value_tv = 2131297793;
}
