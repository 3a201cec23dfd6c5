package format

import android.content.Context
import android.text.format.Formatter

/** File sizes as text in the user's locale: full precision, or the short form for lists. */
class FileSizeFormatter(private val context: Context) {
    fun format(size: Long): String = Formatter.formatFileSize(context, size)

    fun formatCompact(size: Long): String = Formatter.formatShortFileSize(context, size)
}
