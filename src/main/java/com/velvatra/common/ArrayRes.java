/*
 * Holds the library's array resource ids as static int fields named exactly like the R.array
 * entries they copy, so screens reach them through this class by those same names.
 */
package com.velvatra.common;

/**
 * The array resource ids of the common library under short names, as the screens use them.
 */
public final class ArrayRes {
    /**
     * Private so the class is never instantiated; it only holds static ids.
     */
    private ArrayRes() {
    }

    /**
     * Each value is read from R.array when the class is initialized, so renaming or removing a
     * resource means changing the matching right-hand side here too.
     */
    public static final int album_docs_sort_popup_item_list = R.array.album_docs_sort_popup_item_list;
    public static final int category_dfm_tab = R.array.category_dfm_tab;
    public static final int collect_info_time_filter = R.array.collect_info_time_filter;
    public static final int dfm_doc_type = R.array.dfm_doc_type;
    public static final int kingsoft_docs_sort_popup_item_list = R.array.kingsoft_docs_sort_popup_item_list;
    public static final int last_open_time_sort_popup_item_list = R.array.last_open_time_sort_popup_item_list;
    public static final int privacy_password_dialog_multi_options = R.array.privacy_password_dialog_multi_options;
    public static final int recycle_sort_popup_item_list = R.array.recycle_sort_popup_item_list;
    public static final int remote_mac_sort_popup_item_list = R.array.remote_mac_sort_popup_item_list;
    public static final int search_filter_doc_ext = R.array.search_filter_doc_ext;
    public static final int search_filter_doc_ext_enhancement = R.array.search_filter_doc_ext_enhancement;
    public static final int sort_popup_item_list = R.array.sort_popup_item_list;
    public static final int tencent_docs_sort_popup_item_list = R.array.tencent_docs_sort_popup_item_list;
}
