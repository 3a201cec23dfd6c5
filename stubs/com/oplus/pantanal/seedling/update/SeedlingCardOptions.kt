// Stands in for the system card host's display options (seedling), which can't be had.
package com.oplus.pantanal.seedling.update

class SeedlingCardOptions {
    var pageId: String? = null
    var requestHideStatusBar: Boolean = false
    var remindType: Int = 0
    var notificationIdList: List<Int>? = null

    override fun toString(): String =
        "SeedlingCardOptions(pageId=$pageId, hideStatusBar=$requestHideStatusBar, remindType=$remindType)"
}
