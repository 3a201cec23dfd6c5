package com.oplus.filemanager.room.model

/**
 * A row of the `collect_privacy` table (CollectPrivacyDatabase_Impl): one kind of personal data
 * the program collected (category), what it was (content) and when.
 */
class CollectPrivacyEntity {
    var id: Long = 0L
    var category: String? = null
    var content: String? = null
    var time: Long? = null
    var temp1: String? = null
    var temp2: String? = null
    var temp3: String? = null
}
