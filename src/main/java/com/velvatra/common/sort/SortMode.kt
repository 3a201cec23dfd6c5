/*
 * Pairs each sorting screen with its ordered list of sort ids and the array resource of labels
 * shown in its popup, so a popup position and a sort id can be converted both ways.
 */
package com.velvatra.common.sort

import com.velvatra.common.ArrayRes
import sort.SortModeLists

enum class SortMode(var orderIndexArray: List<Int>, val displayId: Int) {
    DEFAULT(SortModeLists.defaultModes, ArrayRes.sort_popup_item_list),
    LOCAL_DOCS(SortModeLists.localDocsModes, ArrayRes.last_open_time_sort_popup_item_list),
    RECYCLE_BIN(
        SortModeLists.recycleModes,
        ArrayRes.recycle_sort_popup_item_list
    ),
    TENCENT_DOCS(
        SortModeLists.tencentModes,
        ArrayRes.tencent_docs_sort_popup_item_list
    ),
    KINGSOFT_DOCS(
        SortModeLists.kingsoftModes,
        ArrayRes.kingsoft_docs_sort_popup_item_list
    ),
    ALBUM(SortModeLists.albumModes, ArrayRes.album_docs_sort_popup_item_list),
    REMOTE_MAC(
        SortModeLists.remoteModes,
        ArrayRes.remote_mac_sort_popup_item_list
    );

    fun getSortMode(index: Int): Int {
        // Throws IndexOutOfBoundsException for a position outside the list; indexOf returns -1 for
        // an id the list lacks.
        return orderIndexArray[index]
    }

    fun indexOf(sort: Int): Int {
        return orderIndexArray.indexOf(sort)
    }
}
