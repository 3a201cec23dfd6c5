package com.velvatra.common;

/**
 * The plurals resource ids of the common library under short names, as the screens use them.
 */
public final class PluralsRes {
    private PluralsRes() {
    }

    public static final int deep_search_done_toast = R.plurals.deep_search_done_toast;
    public static final int delete_label_item_title = R.plurals.delete_label_item_title;
    public static final int delete_several_docs_confirm_title = R.plurals.delete_several_docs_confirm_title;
    public static final int delete_several_file_confirm_msg = R.plurals.delete_several_file_confirm_msg;
    public static final int delete_several_file_confirm_msg_exp = R.plurals.delete_several_file_confirm_msg_exp;
    public static final int mark_selected_items_new = R.plurals.mark_selected_items_new;
}
