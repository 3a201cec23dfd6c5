/*
 * Builds a map from storage folders to the package that owns media in them by querying the
 * MediaStore files collection for rows whose owner is in a fixed package list. Each row's path is
 * split into a storage root and a relative part, and the relative part is shortened to a display
 * folder. Root plus folder becomes the key. The storage paths are read once, from the application
 * context, when the object is first used.
 */
package com.velvatra.common.utils

import android.content.ContentResolver
import android.database.Cursor
import android.net.Uri
import android.provider.MediaStore
import app.helper.VolumeEnvironment
import com.velvatra.common.MyApplication
import java.io.File

object FolderPackageUtil {

    /**
     * Top-level folders whose next path segment is kept in the display folder; they are compared
     * without regard to case.
     */
    val commonFolderNames: Array<String> = arrayOf(
        "DCIM",
        "Documents",
        "Download",
        "Movies",
        "Music",
        "Pictures",
        "Recordings",
        "Android"
    )

    /**
     * Empty when no external SD path is reported, which getRootFolderName treats as absent.
     */
    val externalPath: String =
        VolumeEnvironment.getExternalSdPath(MyApplication.getContext()) ?: ""

    val internalPath = VolumeEnvironment.getInternalSdPath(MyApplication.getContext())

    /**
     * Both paths are relative to a storage root and joined with the platform separator, giving
     * Android/media and DCIM/Camera on Android.
     */
    val androidMediaPath: String = "${"Android"}${File.separator}${"media"}"
    val cameraPath: String = "${"DCIM"}${File.separator}${"Camera"}"

    /**
     * Owners whose files the query returns; buildOwnerSelection quotes each name into the SQL IN
     * clause.
     */
    val mediaOwnerPackages = arrayOf(
        "com.heytap.cloud",
        "com.android.email",
        "com.heytap.music",
        "com.heytap.yoli",
        "com.xunmeng.pinduoduo",
        "com.ss.android.ugc.aweme",
        "com.eg.android.AlipayGphone",
        "com.kuaishou.nebula",
        "com.heytap.reader",
        "com.heytap.book",
        "com.qiyi.video",
        "com.youku.phone",
        "com.ss.android.article.video",
        "com.alibaba.android.rimet",
        "com.ss.android.ugc.live",
        "com.xingin.xhs",
        "com.dragon.read",
        "com.ss.android.article.lite",
        "com.lemon.lv",
        "com.tencent.tmgp.sgame",
        "tv.danmaku.bili",
        "com.tencent.tmgp.pubgmhd",
        "com.tencent.karaoke",
        "com.ximalaya.ting.android",
        "com.tencent.wemeet.app",
        "com.ss.android.lark",
        "com.netease.cloudmusic",
        "com.baidu.haokan",
        "com.quark.browser",
        "com.kmxs.reader",
        "com.xs.fm",
        "com.tencent.androidqqmail",
        "com.kwai.videoeditor",
        "com.qiyi.video.lite",
        "com.tencent.wework",
        "com.oplus.logkit",
        "com.oplus.camera",
        "com.dewmobile.kuaiya",
        "com.tencent.weishi",
        "com.achievo.vipshop",
        "com.UCMobile",
        "com.baidu.tieba",
        "com.tencent.qqlive",
        "com.qzone",
        "com.tencent.mobileqqi",
        "com.tencent.mobileqq",
        "com.teamtalk.im",
        "com.sina.weibo",
        "com.sina.news",
        "com.qq.reader",
        "com.tencent.qqmusic",
        "com.tencent.mtt",
        "com.tencent.news",
        "com.taobao.taobao",
        "com.oplus.screenshot",
        "com.sankuai.meituan",
        "com.douban.frodo",
        "com.zhihu.android",
        "com.ss.android.article.news",
        "com.mt.mtxx.mtxx",
        "cn.kuwo.player",
        "com.kugou.android",
        "com.immomo.momo",
        "com.smile.gifmaker",
        "com.tencent.mm",
        "com.android.mms",
        "com.dianping.v1",
        "com.tmall.wireless",
        "com.jingdong.app.mall",
        "com.coloros.note",
        "com.heytap.market",
        "com.nearme.gamecenter",
        "com.heytap.browser",
        "com.android.bluetooth",
        "com.baidu.netdisk",
        "com.baidu.browser.apps",
        "cmccwm.mobilemusic",
        "com.baidu.searchbox",
    )

    /**
     * 获取外存所有的媒体文件的名称路径以及拥有者包名列表
     */
    @JvmStatic
    fun getAllPathAndName(): HashMap<String, String> {
        FileManagerLog.debugWithTag("FolderPackageUtil", "getAllPathAndName start")
        val selection = buildOwnerSelection()
        val audioUri: Uri = MediaStore.Files.getContentUri("external")
        val contentResolver: ContentResolver = MyApplication.getContext().contentResolver
        // Column order matters: index 0 is the owner package and index 1 the absolute file path
        // read below.
        val projection = arrayOf(
            MediaStore.MediaColumns.OWNER_PACKAGE_NAME,
            MediaStore.MediaColumns.DATA
        )
        val hashMap = HashMap<String, String>()
        var cursor: Cursor? = null
        try {
            cursor = contentResolver.query(audioUri, projection, selection, null, null)
            FileManagerLog.debugWithTag(
                "FolderPackageUtil",
                "getAllPathAndName cursor count = ${cursor?.count}"
            )
            if (cursor != null && cursor.count > 0) {
                while (cursor.moveToNext()) {
                    val packageName = cursor.getString(0)
                    val fileName = cursor.getString(1)
                    val rootPath = getRootFolderName(fileName)
                    // Example: with root R, the path R/Download/app/x.apk leaves
                    // /Download/app/x.apk. Dropping the leading separator gives
                    // Download/app/x.apk, the display folder is Download/app, and the key is
                    // R/Download/app.
                    val folderName = fileName.replace(rootPath, "")
                    val primaryFolderName = if (folderName.startsWith(File.separator)) {
                        folderName.substring(1)
                    } else {
                        folderName
                    }
                    val fileNameSb = StringBuilder()
                    val folderDisplayName = getFolderDisplayName(primaryFolderName)
                    //  照片-DCIM/Camera 特殊处理: 展示实际的完整路径
                    if (folderDisplayName.equals(cameraPath, true)) {
                        // Because the key is the file's own path, each camera file gets its own
                        // entry instead of one shared DCIM/Camera entry.
                        hashMap[fileName] = packageName
                    } else {
                        fileNameSb.append(rootPath)
                        fileNameSb.append(File.separator)
                        fileNameSb.append(folderDisplayName)
                        // Several files in one folder map to the same key, so the owner of the
                        // last such row in cursor order is kept.
                        hashMap[fileNameSb.toString()] = packageName
                    }
                }
            }
        } catch (e: Exception) {
            // Errors are only logged; rows collected before the failure are still returned, and
            // the cursor is closed in finally.
            FileManagerLog.errorWithTag("FolderPackageUtil", e.message)
        } finally {
            cursor?.close()
        }
        FileManagerLog.debugWithTag("FolderPackageUtil", "getAllPathAndName end")
        return hashMap
    }

    /**
     * Returns the storage root that prefixes path, ignoring case. It checks the internal path,
     * then the external path, then every reported storage path, and still returns the internal
     * path when none matches.
     */
    @JvmStatic
    fun getRootFolderName(path: String): String {
        if (path.startsWith(internalPath, true)) {
            return internalPath
        }
        if (externalPath.isNotEmpty() && path.startsWith(externalPath, true)) {
            return externalPath
        }
        for (storagePath in VolumeEnvironment.getStoragePaths(MyApplication.getContext())) {
            if (path.startsWith(storagePath, true)) {
                return storagePath
            }
        }
        return internalPath
    }


    /**
     * 构建按媒体文件拥有者包名筛选的查询条件
     */
    private fun buildOwnerSelection(): String {
        // Example: packages a and b give owner_package_name in ( 'a','b' ); the names are inlined,
        // so the query passes no selection arguments.
        val sb = StringBuilder()
        sb.append("owner_package_name in ( ")
        mediaOwnerPackages.forEachIndexed { index, s ->
            sb.append("'")
            sb.append(s)
            sb.append("'")
            if (index != mediaOwnerPackages.size - 1) {
                sb.append(",")
            }
        }
        sb.append(" )")
        return sb.toString()
    }

    /**
     * 获取文件所在文件夹的显示名称
     * @param folderName 文件夹名称
     * @return 例如 DCIM/Camera/a.jpg -> DCIM/Camera
     */
    @JvmStatic
    fun getFolderDisplayName(folderName: String): String {
        // Keeps three segments under Android/media, two under a common folder and otherwise just
        // the first. Examples: Android/media/p/a.mp3 gives Android/media/p, Android/data/x gives
        // Android/data, Foo/a.txt gives Foo, and a file a.txt directly in the root gives a.txt
        // itself.
        val split = folderName.split(File.separator)

        if (folderName.startsWith(androidMediaPath, true) && split.size > 2) {
            val startsWith = split[0]
            return "${startsWith}${File.separator}${split[1]}${File.separator}${split[2]}"
        } else if (split.isNotEmpty()) {
            return if (isCommonFolder(split[0]) && split.size > 1) {
                "${split[0]}${File.separator}${split[1]}"
            } else {
                "${split[0]}"
            }
        }
        return folderName
    }

    @JvmStatic
    fun isCommonFolder(name: String): Boolean {
        return commonFolderNames.any { folder -> folder.equals(name, true) }
    }
}
