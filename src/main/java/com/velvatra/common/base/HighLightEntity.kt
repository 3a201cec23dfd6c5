/*
 * Holds highlight ranges for a search hit: the content and title ContentEntity objects carry
 * position strings of space-separated character indices. The content getters read the first index
 * pair as start and end each time they are read. getTitleKeyList cuts every index pair out of the
 * title's content.
 */
package com.velvatra.common.base

import com.velvatra.common.utils.LogUtils

class HighLightEntity {
    var content: ContentEntity? = null
    var title: ContentEntity? = null
    var contentHighLightStart = 0
        get() {
            // Example: position "3 7" gives a start of 3 here and an end of 7 below. A non-numeric
            // token makes parseInt throw.
            if (content != null && content!!.position != null) {
                val splitArr = content!!.position!!.split(" ")
                var intIndex = 0
                if (splitArr != null) {
                    intIndex = Integer.parseInt(splitArr[0])
                }
                return intIndex
            }
            return 0
        }
        set(contentHighLightStart) {
            field = contentHighLightStart
        }
    var contentHighLightEnd = 0
        get() {
            if (content != null && content!!.position != null) {
                val splitArr = content!!.position!!.split(" ")
                var intIndex = 0
                if (splitArr != null) {
                    // A position with a single token throws here because there is no second
                    // element.
                    intIndex = Integer.parseInt(splitArr[1])
                }
                return intIndex
            }
            return 0
        }
        set(contentHighLightEnd) {
            field = contentHighLightEnd
        }

    fun getTitleKeyList(): List<String> {
        val keyList: MutableList<String> = ArrayList()
        val splitArr = title?.position?.split(" ")
        // Integer division: "2 5 9" yields one pair, and the last token is ignored.
        val indexSize = (splitArr?.size ?: 0) / 2
        LogUtils.d("BaseFileBean", "HighLightEntity indexSize $indexSize")
        if (splitArr != null && indexSize != 0) {
            for (i in 0 until indexSize) {
                run {
                    // Example: content "report final" with position "0 6 7 12" gives "report" and
                    // "final". Indices out of range throw.
                    val key = title?.content?.substring(
                        splitArr[i * 2].toInt(), splitArr[i * 2 + 1].toInt()
                    )
                    if (key != null) {
                        keyList.add(key)
                        LogUtils.d("BaseFileBean", "HighLightEntity key $key")
                    }
                }
            }
        }
        return keyList
    }
}
