/*
 * Holds color resource identifiers as public, non-final static fields.
 */
package globalsearch;

public abstract class ColorRes {
    public static int recent_arrow_color = 2131102746;
    public static int search_title_color = 2131102756;
    public static int selector_filter_result_text_color = 2131102762;
    public static int selector_label_primary_text_color = 2131102763;
}
