package dateutil

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Formats a modified time (milliseconds) for the file service's beans, as
 * "yyyy-MM-dd HH:mm:ss" in the device's time zone.
 */
object DateFormatter {
    @JvmStatic
    fun format(timeMillis: Long): String =
        SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date(timeMillis))
}
