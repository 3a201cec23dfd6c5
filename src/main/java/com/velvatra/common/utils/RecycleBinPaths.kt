/*
 * Builds the absolute paths of four recycle-bin directories under the internal storage root, each
 * computed once on first use. It also provides a query fragment that excludes those directories
 * and a test for whether a path lies in one. Public getters read the lazy properties through
 * private helpers. The JvmName annotations give the private getters distinct JVM names, so they do
 * not clash with the public getX functions.
 */
package com.velvatra.common.utils

import app.helper.VolumeEnvironment
import com.velvatra.common.MyApplication
import java.io.File

object RecycleBinPaths {

    /**
     * The root is resolved once, and later calls reuse that first value.
     */
    @get:JvmName("rootPathLazy")
    private val rootPath: String by lazy {
        VolumeEnvironment.getInternalSdPath(MyApplication.getAppContext())
    }

    /**
     * Each derived path calls getRootPath, so reading any of them first also initializes rootPath.
     */
    @get:JvmName("docRecycleBinPathLazy")

    private val docRecycleBinPath: String by lazy {
        "${getRootPath()}${File.separator}.DocRecycleBin"
    }

    @get:JvmName("fileManagerRecyclerPathLazy")

    private val fileManagerRecyclerPath: String by lazy {
        "${getRootPath()}${File.separator}.FileManagerRecycler"
    }

    @get:JvmName("soundRecordRecyclerPathLazy")

    private val soundRecordRecyclerPath: String by lazy {
        "${getRootPath()}${File.separator}.SoundRecordRecycler"
    }

    @get:JvmName("androidDataRecyclerPathLazy")

    private val androidDataRecyclerPath: String by lazy {
        // With root "/storage/emulated/0" and id "x", this gives
        // "/storage/emulated/0/Android/data/x/.recycler".
        val applicationId = KtAppUtils.getApplicationId()
        "${getRootPath()}/Android/data/${applicationId}${File.separator}.recycler"
    }

    @get:JvmName("exclusionClauseLazy")
    private val exclusionClause: String by lazy {
        val fm = getFileManagerRecyclerPath()
        val ad = getAndroidDataRecyclerPath()
        val db = getDocRecycleBinPath()
        val sr = getSoundRecordRecyclerPath()

        buildString {
            append(" AND ")
            // The equality tests exclude rows for the bin directories themselves.
            append( "_data <> '$fm'")
            append(" AND _data <> '$ad'")
            append(" AND _data <> '$db'")
            append(" AND _data <> '$sr'")
            append(" AND ")
            // The LIKE patterns exclude anything inside a bin. The leading % matches any prefix,
            // and the trailing separator keeps a sibling such as ".DocRecycleBin2" from matching.
            append( "_data NOT LIKE '%${getFileManagerRecyclerPath()}${File.separator}%'")
            append(" AND _data NOT LIKE '%${getAndroidDataRecyclerPath()}${File.separator}%'")
            append(" AND _data NOT LIKE '%${getDocRecycleBinPath()}${File.separator}%'")
            append(" AND _data NOT LIKE '%${getSoundRecordRecyclerPath()}${File.separator}%'")
        }
    }

    @JvmStatic
    fun getDocRecycleBinPath(): String = readDocRecycleBinPath()

    @JvmStatic
    fun getRootPath(): String  = readRootPath()

    @JvmStatic
    fun getAndroidDataRecyclerPath(): String = readAndroidDataRecyclerPath()

    @JvmStatic
    fun getFileManagerRecyclerPath(): String = readFileManagerRecyclerPath()

    @JvmStatic
    fun getSoundRecordRecyclerPath(): String = readSoundRecordRecyclerPath()

    private fun readDocRecycleBinPath(): String = docRecycleBinPath

    private fun readRootPath(): String = rootPath

    private fun readAndroidDataRecyclerPath(): String = androidDataRecyclerPath

    private fun readFileManagerRecyclerPath(): String = fileManagerRecyclerPath

    private fun readSoundRecordRecyclerPath(): String = soundRecordRecyclerPath

    /**
     * The string is built on first call and then reused.
     */
    @JvmStatic
    fun getExclusionClause(): String = exclusionClause

    @JvmStatic
    fun isRecyclePath(path: String?): Boolean {
        return path?.startsWith("${getSoundRecordRecyclerPath()}${File.separator}") == true ||
                path?.startsWith("${getAndroidDataRecyclerPath()}${File.separator}") == true ||
                path?.startsWith("${getFileManagerRecyclerPath()}${File.separator}") == true ||
                path?.startsWith("${getDocRecycleBinPath()}${File.separator}") == true ||
                path == getSoundRecordRecyclerPath() ||
                path == getAndroidDataRecyclerPath() ||
                path == getFileManagerRecyclerPath() ||
                path == getDocRecycleBinPath()
    }

}
