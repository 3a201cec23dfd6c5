package com.velvatra.common.utils

import java.util.regex.Pattern
import org.apache.commons.io.FilenameUtils

object ApkFileUtils {
    @JvmField
    val optionalNumberedApkPattern: Pattern = Pattern.compile(".+(\\.apk)(\\.[0-9]+[0-9]*)?$", Pattern.CASE_INSENSITIVE)
    @JvmField
    val numberedApkPattern: Pattern = Pattern.compile(".+(\\.apk)(\\.[0-9]+[0-9]*)$", Pattern.CASE_INSENSITIVE)
    @JvmField
    val apkPattern: Pattern = Pattern.compile(".+(\\.apk)$", Pattern.CASE_INSENSITIVE)

    @JvmStatic
    fun getFileExtension(path: String?): String? {
        if (path == null) return null
        // For "a.apk.2", FilenameUtils would return "2", so numbered copies are reported as "apk".
        return if (isNumberedApkPath(path)) "apk" else FilenameUtils.getExtension(path)
    }

    @JvmStatic
    fun isApkFileName(fileName: String?): Boolean {
        return fileName?.let { optionalNumberedApkPattern.matcher(it).matches() } ?: false
    }

    @JvmStatic
    fun isNumberedApkPath(path: String): Boolean {
        return numberedApkPattern.matcher(path).matches()
    }
}
