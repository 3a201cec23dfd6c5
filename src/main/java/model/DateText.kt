package model

import app.filelist.FileItem2

/** The date header of a day group of the recent files list. */
class DateText : FileItem2() {
    /** The same value as [name]: the formatted day of the group. */
    var text: String?
        get() = name
        set(value) {
            name = value
        }

    /** The same value as [name]. */
    var title: String?
        get() = name
        set(value) {
            name = value
        }

    var subtitle: String? = null

    /** How many files the group holds. */
    var count: Int = 0

    /** Whether the group's files are listed. */
    var isEnabled: Boolean = true

    private var expanded: Boolean = true

    val isExpanded: Boolean
        get() = expanded

    fun setExpanded(expanded: Boolean) {
        this.expanded = expanded
    }

    fun getDateLabel(): String? = name
}
