/*
 * Checks whether a file exists and turns a SecurityException into a logged false result; the
 * String overload wraps the path in a File and delegates.
 */
package app.transfer

import com.velvatra.common.utils.FileManagerLog
import java.io.File

fun fileExists(file: File): Boolean = try {
    file.exists()
} catch (e: SecurityException) {
    FileManagerLog.warnWithTag("FileHelper", "file exists error: ${e.message}")
    false
}

fun fileExists(data: String): Boolean = try {
    fileExists(File(data))
} catch (e: SecurityException) {
    FileManagerLog.warnWithTag("FileHelper", "$data file exists error: ${e.message}")
    false
}
