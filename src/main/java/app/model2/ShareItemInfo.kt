/*
 * A mutable record of one share item: its status, title, MIME type, icon path, size, label and
 * start and end times.
 */
package app.model2

class ShareItemInfo {
    var status: Int = 0
    var title: String = ""
    var mimeType: String = ""
    var iconPath: String = ""
    var size: Long = 0
    var label: String = ""
    var startTime: Long = 0
    var endTime: Long = 0
}
