/*
 * Decides whether a file path is a system upgrade package meant for this device and returns its
 * parsed UpgradeInfo. The constructor parses the device's own version once from PropertyCompat.
 * scanPackage then filters by path and tries the encrypted-header format first. Unless
 * encryptSupportOnly is set, it falls back to opening the file as a zip and reading its metadata
 * entry. Both formats pass their metadata text to parseVersion, which reads the ota-id line
 * through parseIdLine, and compareVersion weighs the result against the device version to set the
 * enforced flag.
 */
package app.upgrade

import android.text.TextUtils
import app.compat.PropertyCompat
import com.velvatra.common.utils.CommonUtils
import com.velvatra.common.utils.FileManagerLog
import java.io.BufferedReader
import java.io.ByteArrayInputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.io.UnsupportedEncodingException
import java.nio.charset.Charset
import java.nio.charset.StandardCharsets
import java.text.DecimalFormat
import java.util.GregorianCalendar
import java.util.Locale
import java.util.zip.ZipException
import java.util.zip.ZipFile

internal class UpgradePackageScanner(private val encryptSupportOnly: Boolean) {

    companion object {
        private const val TAG = "UpgradeVersionCheck"
        /**
         * Path of the zip entry holding the key=value metadata lines; isZipFile opens it twice,
         * once for the id and once for the wipe flag.
         */
        const val UPGRADE_PACKAGE_META_FILE_NAME = "META-INF/com/android/metadata"

        /**
         * Shared formatter that shows at least one integer digit and exactly two fraction digits,
         * using the default locale's decimal separator.
         */
        private val sizeFormat: DecimalFormat = DecimalFormat("#0.00")

        // The date code starts with yyMMdd
        private fun toMillis(dateCode: String): Long {
            // Codes shorter than six characters yield -1. For "210315" the year becomes 2021,
            // month 3 is passed as index 2 because Calendar months start at zero, and the day is
            // 15. A non-digit prefix throws NumberFormatException, which parseVersion catches.
            if (dateCode.length < 6) return -1L
            val year = dateCode.substring(0, 2).toInt() + 2000
            val month = dateCode.substring(2, 4).toInt()
            val day = dateCode.substring(4, 6).toInt()
            val calendar = GregorianCalendar(Locale.CHINA)
            calendar.set(year, month - 1, day)
            return calendar.timeInMillis
        }
    }

    /**
     * DecimalFormat output normally contains a decimal separator already. This pads any value
     * without one, such as "512B", to "512.00B".
     */
    private fun ensureTwoDecimals(f: String, suffix: String): String {
        return if (f.contains(".") || f.contains(sizeFormat.decimalFormatSymbols.decimalSeparator)) {
            f
        } else {
            // The suffix is always present here, because every caller appends it to the formatted
            // number before calling.
            val idx = f.indexOf(suffix)
            f.substring(0, idx) + ".00" + suffix
        }
    }

    /**
     * Picks the largest binary unit whose quotient is strictly above 1. Exactly 1024 bytes stays
     * "1024B" and is padded to "1024.00B", while 1536 / 1024 = 1.5 gives "1.50KB". Zero becomes
     * "0.00B", which already has a separator.
     */
    fun formatSize(size: Long): String {
        return size.toFloat().let {
            when {
                it / 1073741824.0f > 1.0f ->
                    ensureTwoDecimals(sizeFormat.format(it / 1073741824.0f) + "GB", "GB")
                it / 1048576.0f > 1.0f ->
                    ensureTwoDecimals(sizeFormat.format(it / 1048576.0f) + "MB", "MB")
                it / 1024.0f > 1.0f ->
                    ensureTwoDecimals(sizeFormat.format(it / 1024.0f) + "KB", "KB")
                else ->
                    ensureTwoDecimals(((if (size == 0L) "0.00" else "$size") + "B"), "B")
            }
        }
    }

    /**
     * Device version, parsed once in init. It is null when the version property splits into fewer
     * than four sections; then compareVersion returns -1 and compatibility returns false for every
     * package.
     */
    private val currentVersion: VersionInfo?

    private fun detectWipeDataFlag(stream: InputStream): Boolean {
        // Reads line by line and stops at the first exact "wipe-data=1" or "wipe=1" line. An
        // IOException is logged and leaves the result false, and closing the reader also closes
        // the stream passed in.
        val isr = InputStreamReader(stream, StandardCharsets.UTF_8)
        val reader = BufferedReader(isr)
        var line: String?
        var ret = false
        try {
            while (reader.readLine().also { line = it } != null) {
                if (line == "wipe-data=1" || line == "wipe=1") {
                    FileManagerLog.debugWithTag(TAG, "detectPackageWipeFlag wipe = true")
                    ret = true
                    break
                }
            }
        } catch (e: IOException) {
            FileManagerLog.info(TAG, e.message)
        } finally {
            try {
                reader.close()
                isr.close()
            } catch (e: IOException) {
                FileManagerLog.errorWithTag(TAG, e.message)
            }
        }
        return ret
    }

    init {
        currentVersion = parseDeviceVersion()
    }

    private fun parseDeviceVersion(): VersionInfo? {
        // The property is split on underscores, and fewer than four sections returns null. With
        // exactly five sections the fields sit in fixed positions and section 4 is the variant.
        // Otherwise section 1 must be dotted: "P-V_11.A.05_0050_210315" gives product P, variant
        // V, rom 11 and soft A.05, and the third section is unused.
        val sections = PropertyCompat.getPropertyF().split("_".toRegex())
        if (sections == null) {
            FileManagerLog.errorWithTag(TAG, "deviceVersion: sections = null")
            return null
        }
        FileManagerLog.debugWithTag(TAG, "sections.length:${sections.size}")
        if (sections.size < 4) return null
        return VersionInfo().apply {
            if (sections.size == 5) {
                product = sections[0]
                romVersion = sections[1]
                softVersion = sections[2]
                buildDate = toMillis(sections[3])
                if (sections.size > 4) {
                    variant = sections[4]
                }
            } else {
                // The first section may carry a "-variant" suffix
                val mode = sections[0].split("-".toRegex())
                product = if (mode.size > 1) mode[0] else sections[0]
                val version = sections[1].split("\\.".toRegex())
                // With fewer than three dotted parts, romVersion and softVersion stay null.
                if (version.size >= 3) {
                    romVersion = version[0]
                    softVersion = "${version[1]}.${version[2]}"
                }
                buildDate = toMillis(sections[3])
                if (mode.size > 1) {
                    variant = mode[1]
                }
            }
        }
    }

    private fun closeSilently(stream: InputStream?) {
        try {
            stream?.close()
        } catch (ignored: IOException) {
        }
    }

    @Throws(IOException::class)
    private fun readFully(stream: InputStream, size: Int): ByteArray {
        // Loops because a single read may return fewer bytes than requested, filling the buffer
        // from offset read onward.
        val readBytes = ByteArray(size)
        var read = 0
        while (read < readBytes.size) {
            read += stream.read(readBytes, read, readBytes.size - read)
        }
        return readBytes
    }

    private fun isNewEncryptOtaFile(path: String, file: File): UpgradeInfo? {
        // Files shorter than 4176 bytes are rejected up front; 4176 is the 16-byte head plus 64
        // skipped bytes plus the 4096-byte block read below.
        if (file.length() < 4176) return null
        var ret: UpgradeInfo?
        var stream: InputStream? = null
        try {
            stream = file.inputStream()
            val headBytes = readFully(stream, 16)
            val head: String? = try {
                String(headBytes, Charset.forName("UTF-8"))
            } catch (e: UnsupportedEncodingException) {
                FileManagerLog.errorWithTag(TAG, e.message)
                null
            }
            FileManagerLog.verboseWithTag(TAG, "scanningPackage: head $head")
            // Only a head starting with the fixed marker counts; any other file returns null so
            // scanPackage can try the plain zip path.
            if (TextUtils.isEmpty(head) || !head!!.startsWith("OPPOENCRYPT!")) {
                return null
            }
            // The metadata block follows the encrypted header
            stream.skip(64)
            // The block is copied into memory and the file stream closed. stream is then
            // reassigned, so parsing reads the in-memory copy and the finally block closes that
            // copy.
            val info = readFully(stream, 4096)
            closeSilently(stream)
            stream = ByteArrayInputStream(info)
            ret = parseVersion(stream)
            if (ret == null) return null
            ret.path = path
            if (!ret.wipe) ret.wipe = detectWipeDataFlag(stream)
            // compareVersion returns -1 only on a product mismatch, so enforced is false exactly
            // for packages built for another product. Those are dropped here rather than in
            // scanPackage.
            ret.enforced = compareVersion(ret) >= 0
            if (!ret.enforced) return null
            FileManagerLog.verboseWithTag(TAG, "isNewEncryptOtaFile: PackageInfo $ret")
        } catch (e: IOException) {
            // Any read failure, including a short head, makes the result null.
            ret = null
        } finally {
            closeSilently(stream)
        }
        return ret
    }

    private fun isRmxCrossUpgrade(current: VersionInfo?, target: VersionInfo?): Boolean {
        // True only when the CommonUtils check passes, the device product equals one fixed model
        // string and the package product another, both ignoring case. This lets that pair through
        // the product check.
        return CommonUtils.isRealme() && current != null &&
                "RMX1911EX".equals(current.product, ignoreCase = true) &&
                "RMX2030EX".equals(target!!.product, ignoreCase = true)
    }

    private fun parseIdLine(line: String?): UpgradeInfo? {
        FileManagerLog.verboseWithTag(TAG, "parseId line: $line")
        // Everything after the first '=' is the id; a line with no '=' or nothing after it returns
        // null.
        val index = line!!.indexOf('=')
        if (index == -1 || index + 1 >= line.length) {
            return null
        }
        val id = line.substring(index + 1);
        // Ids need at least four underscore sections, and the product section may carry
        // "-variant". Five sections give rom, soft, package version, then date. Otherwise section
        // 1 is dotted ("11.A.05" gives rom 11 and soft A.05), section 2 is the package version and
        // section 3 the date.
        val sections = id.split("_".toRegex())
        if (4 > sections.size) return null
        val versionStringParser = VersionInfo()
        val productArray = sections[0].split("-".toRegex())
        versionStringParser.product = productArray[0]
        if (productArray.size > 1) {
            versionStringParser.variant = productArray[1]
        }
        val info = UpgradeInfo()
        if (sections.size == 5) {
            versionStringParser.romVersion = sections[1]
            versionStringParser.softVersion = sections[2]
            versionStringParser.buildDate = toMillis(sections[4])
            info.version = sections[3]
        } else {
            val hardSoftVersion = sections[1]
            FileManagerLog.verboseWithTag(TAG, "hardSoftVersion = $hardSoftVersion")
            val version = hardSoftVersion.split("\\.".toRegex())
            if (version.size < 3) return null
            versionStringParser.romVersion = version[0]
            versionStringParser.softVersion = "${version[1]}.${version[2]}"
            versionStringParser.buildDate = toMillis(sections[3])
            info.version = sections[2]
        }
        info.buildInfo = versionStringParser
        return info
    }

    private fun parseVersion(stream: InputStream): UpgradeInfo? {
        // Every ota-id line replaces the previous result, and a wipe line ends the scan only once
        // an id exists. The wipe flag is copied onto the result after the loop. A
        // NumberFormatException from a date code discards the result, while an IOException keeps
        // what was parsed so far.
        val isr = InputStreamReader(stream, StandardCharsets.UTF_8)
        val reader = BufferedReader(isr)
        var line: String?
        var wipe = false
        var ret: UpgradeInfo? = null
        try {
            while (reader.readLine().also { line = it } != null) {
                when {
                    line!!.startsWith("ota-id=") -> {
                        ret = parseIdLine(line)
                    }
                    line == "wipe-data=1" || line == "wipe=1" -> {
                        FileManagerLog.debugWithTag(
                            TAG,
                            "parseVersion wipe = true"
                        )
                        wipe = true
                        if (ret != null) {
                            break
                        }
                    }
                }
            }
            ret?.wipe = wipe
        } catch (e: IOException) {
            FileManagerLog.info(TAG, e.message)
        } catch (e: NumberFormatException) {
            FileManagerLog.info(TAG, e.message)
            ret = null
        } finally {
            try {
                reader.close()
                isr.close()
            } catch (e: IOException) {
                FileManagerLog.errorWithTag(TAG, e.message)
            }
        }
        return ret
    }

    private fun closeZipFile(zipFile: ZipFile?) {
        try {
            zipFile?.close()
        } catch (e: IOException) {
            FileManagerLog.info(TAG, e.message)
        }
    }

    private fun isZipFile(path: String, file: File): UpgradeInfo? {
        var zipFile: ZipFile? = null
        var ret: UpgradeInfo? = null
        try {
            zipFile = ZipFile(file)
            // A readable zip without the metadata entry is not treated as an upgrade package.
            val infoEntry = zipFile.getEntry(UPGRADE_PACKAGE_META_FILE_NAME)
            if (infoEntry == null) {
                FileManagerLog.verboseWithTag(
                    TAG,
                    "not a upgrade package"
                )
                return null
            }
            val zipInputStream = zipFile.getInputStream(infoEntry)
            ret = parseVersion(zipInputStream)
            if (ret == null) {
                zipInputStream.close()
                return null
            }
            ret.path = path
            zipInputStream.close()
            // The entry is opened again because parseVersion closed the first stream.
            // detectWipeDataFlag then overwrites the wipe value parseVersion set, using the same
            // two line matches.
            val wipeEntry = zipFile.getEntry(UPGRADE_PACKAGE_META_FILE_NAME)
            if (wipeEntry == null) {
                return null
            }
            val wipeStream = zipFile.getInputStream(wipeEntry)
            ret.wipe = detectWipeDataFlag(wipeStream)
            wipeStream.close()
            // Unlike the encrypted path, a product mismatch is not rejected here; scanPackage
            // applies compatibility afterwards.
            ret.enforced = compareVersion(ret) >= 0
            // For example, 2147483648 bytes is twice 1073741824 and formats as "2.00GB".
            ret.tag = formatSize(file.length())
            FileManagerLog.warnWithTag(TAG, "scanningPackage info.size = ${ret.tag}")
        } catch (ze: ZipException) {
            // A file with a zip suffix that is not a valid zip is only logged, at verbose level.
            FileManagerLog.verboseWithTag(
                TAG,
                String.format(Locale.getDefault(), "not a zip(%s) -> %s", ze.message, path)
            )
            return null
        } catch (e: IOException) {
            FileManagerLog.info(TAG, e.message)
            return null
        } catch (e: ArrayIndexOutOfBoundsException) {
        } finally {
            closeZipFile(zipFile)
        }
        return ret
    }

    fun scanPackage(path: String): UpgradeInfo? {
        val file = File(path)
        var info: UpgradeInfo? = null
        // Hidden, non-regular or unreadable paths are skipped before any file is opened.
        if (file.isHidden || !file.isFile || !file.canRead()) {
            FileManagerLog.verboseWithTag(TAG, "scanningPackage $path")
            return null
        }
        // Only names ending in ".zip" or ".ozip" are examined, case-sensitively, so ".ZIP" falls
        // through to null.
        val isZipSuffix = path.endsWith(".zip") || path.endsWith(".ozip")
        FileManagerLog.verboseWithTag(TAG, "scanningPackage: isZipSuffix = $isZipSuffix")
        if (isZipSuffix) {
            // The encrypted format is tried first and already drops packages for other products.
            info = isNewEncryptOtaFile(path, file)
            if (info != null) {
                return info
            }
            if (encryptSupportOnly) {
                FileManagerLog.debugWithTag(TAG, "package encrypt support only")
                return null
            }
            info = isZipFile(path, file)
            // A null from isZipFile is returned unchanged and a compatible result as is; a package
            // for another product yields null.
            if (info == null || compatibility(info)) {
                return info
            }
        }
        return null
    }

    private fun compatibility(info: UpgradeInfo): Boolean {
        val current = currentVersion
        val buildInfo = info.buildInfo
        // Packages match when the products are equal ignoring case, or for the fixed cross-model
        // pair.
        val isNewVersion = current != null && current.product.equals(buildInfo!!.product, true)
        return isNewVersion || isRmxCrossUpgrade(current, buildInfo)
    }

    // Returns -1 when the package does not fit this device
    private fun compareVersion(info: UpgradeInfo): Int {
        val current = currentVersion
        val buildInfo = info.buildInfo
        val isNewVersion = current != null && current.product.equals(buildInfo!!.product, true)
        if (!isNewVersion && !isRmxCrossUpgrade(current, buildInfo)) {
            return -1
        }
        // A device variant that differs from the package's, including a package with none, yields
        // 1.
        if (current!!.variant != null &&
                !current.variant.equals(buildInfo!!.variant, true)) {
            return 1
        }
        // At this point the device variant is null or equal to the package's. A package without a
        // variant, or with the same one, is compared by softVersion.
        if (buildInfo!!.variant == null
                || buildInfo.variant.equals(current.variant, true)) {
            // String.compareTo is lexicographic. Device "A.05" against package "A.07" gives a
            // negative value, so 0 is returned; an older package, or a variant only on the
            // package, returns 1.
            if (current.softVersion!!.compareTo(buildInfo.softVersion!!) <= 0) {
                return 0
            }
        }
        return 1
    }
}
