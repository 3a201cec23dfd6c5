/*
 * Copies plurals resource ids from R.plurals into public static int fields, each named like the
 * R.plurals entry it reads; despite the class name, no field here reads R.string. The values are
 * set once when the class is initialized and read through the class name, since the abstract class
 * declares nothing but these fields. None of them is final, so reassigning one changes the id
 * every later reader sees without touching R.plurals.
 */
package com.velvatra.common;

/**
 * 获取 PluralsRes ID, 出现在 R.plurals 类 源码中
 */
public abstract class StringResIds {
    /**
     * A plurals id is read with Resources.getQuantityString, not getString, and the quantity
     * argument picks the grammatical form; when the chosen text also has a count placeholder, the
     * count must be passed again as a format argument, as in getQuantityString(id, 3, 3), because
     * the quantity alone only selects the form.
     */
    public static int collect_count_item = R.plurals.collect_count_item;
    public static int collect_count_leaf = R.plurals.collect_count_leaf;
    public static int collect_count_piece = R.plurals.collect_count_piece;
    public static int collect_count_times = R.plurals.collect_count_times;
    public static int deep_search_done_toast = R.plurals.deep_search_done_toast;
    /**
     * delete_forever_tip and delete_forever_tip_new are separate entries with separate ids;
     * editing the resource behind one leaves the other unchanged, and the same holds for
     * move_to_recycle_tip and its _new entry below.
     */
    public static int delete_forever_tip = R.plurals.delete_forever_tip;
    public static int delete_forever_tip_new = R.plurals.delete_forever_tip_new;
    public static int delete_item_title = R.plurals.delete_item_title;
    public static int delete_label_item_title = R.plurals.delete_label_item_title;
    public static int delete_several_docs_confirm_desc = R.plurals.delete_several_docs_confirm_desc;
    public static int delete_several_docs_confirm_title = R.plurals.delete_several_docs_confirm_title;
    public static int delete_several_file_confirm_msg = R.plurals.delete_several_file_confirm_msg;
    public static int delete_several_file_confirm_msg_exp = R.plurals.delete_several_file_confirm_msg_exp;
    public static int delete_some_file_msg = R.plurals.delete_some_file_msg;
    public static int delete_some_shortcut_folder_title = R.plurals.delete_some_shortcut_folder_title;
    public static int detail_dialog_status_files = R.plurals.detail_dialog_status_files;
    public static int detail_dialog_status_folders = R.plurals.detail_dialog_status_folders;
    public static int document_sort_string_x_days_ago = R.plurals.document_sort_string_x_days_ago;
    public static int download_file_count = R.plurals.download_file_count;
    public static int download_part_failure = R.plurals.download_part_failure;
    public static int download_part_success = R.plurals.download_part_success;
    public static int downloaded_file_count = R.plurals.downloaded_file_count;
    public static int drag_send_beyond_count = R.plurals.drag_send_beyond_count;
    public static int encrypt_failed_hint_mix = R.plurals.encrypt_failed_hint_mix;
    public static int file_count = R.plurals.file_count;
    public static int file_encrypt_dialog_title = R.plurals.file_encrypt_dialog_title;
    public static int file_encrypt_failed_toast = R.plurals.file_encrypt_failed_toast;
    public static int loaded_file_count = R.plurals.loaded_file_count;
    public static int mark_selected_items_new = R.plurals.mark_selected_items_new;
    public static int memory_is_full_message_delete_more_one = R.plurals.memory_is_full_message_delete_more_one;
    public static int move_some_file_confirm_title = R.plurals.move_some_file_confirm_title;
    public static int move_to_recycle_tip = R.plurals.move_to_recycle_tip;
    public static int move_to_recycle_tip_new = R.plurals.move_to_recycle_tip_new;
    /**
     * The nine preview_selection_ fields each read their own plurals entry; adding another needs
     * the R.plurals entry first, or the new field's initializer does not compile.
     */
    public static int preview_selection_all_count = R.plurals.preview_selection_all_count;
    public static int preview_selection_apk_count = R.plurals.preview_selection_apk_count;
    public static int preview_selection_archive_count = R.plurals.preview_selection_archive_count;
    public static int preview_selection_audio_count = R.plurals.preview_selection_audio_count;
    public static int preview_selection_doc_count = R.plurals.preview_selection_doc_count;
    public static int preview_selection_folder_count = R.plurals.preview_selection_folder_count;
    public static int preview_selection_image_count = R.plurals.preview_selection_image_count;
    public static int preview_selection_other_count = R.plurals.preview_selection_other_count;
    public static int preview_selection_video_count = R.plurals.preview_selection_video_count;
    public static int restore_some_item_title = R.plurals.restore_some_item_title;
    public static int scan_pic_grid_num_des = R.plurals.scan_pic_grid_num_des;
    public static int scan_vid_grid_num_des = R.plurals.scan_vid_grid_num_des;
    public static int search_result_count = R.plurals.search_result_count;
    public static int security_chip_encrypting_files = R.plurals.security_chip_encrypting_files;
    /**
     * The three string_x_ fields stand apart from document_sort_string_x_days_ago above; the two
     * days entries read different resources, so editing one does not change the other.
     */
    public static int string_x_days_ago = R.plurals.string_x_days_ago;
    public static int string_x_hours_ago = R.plurals.string_x_hours_ago;
    public static int string_x_min_ago = R.plurals.string_x_min_ago;
    public static int text_x_items = R.plurals.text_x_items;
    /**
     * Entries are kept in ASCII order of their names, which is where a new field belongs.
     */
    public static int tip_recycle_bin_will_be_deleted_after_x_days = R.plurals.tip_recycle_bin_will_be_deleted_after_x_days;
}
