/*
 * Decides whether a file is an upgrade package by scanning it with UpgradePackageScanner, and
 * either shows an upgrade dialog or only reports the answer. Both methods first query
 * upgrade-check support on the IO dispatcher. On popular-fold devices they then accept only the
 * ozip extension, scan with UpgradePackageScanner(true), and retry with
 * UpgradePackageScanner(false) when CommonUtils.isFallbackScanSupported(). Other devices get one
 * scan with false. Every scan runs on IO inside a 1000 ms timeout, and a timeout ends the check
 * with false.
 */
package app.upgrade

import android.app.Activity
import android.text.TextUtils
import app.compat.FeatureCompat
import app.compat.PropertyCompat
import app.filelist.FileItem2
import com.velvatra.common.utils.CommonUtils
import com.velvatra.common.utils.FileManagerLog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import org.apache.commons.io.FilenameUtils
import java.util.Locale

object FileExistChecker {

    /**
     * 检查文件是否为有效的升级包，是则显示升级弹窗
     *
     * @param activity 上下文（用于显示弹窗）
     * @param item 要检查的文件
     * @return 是否是有效升级包
     */
    @JvmStatic
    suspend fun checkExistAndOpen(activity: Activity, item: FileItem2): Boolean {
        // The support query runs on the IO dispatcher, and an unsupported device returns false
        // before the item path is even read.
        if (withContext(Dispatchers.IO) { !PropertyCompat.isUpgradeCheckSupported() }) return false
        val isPopularFold = FeatureCompat.isPopularFold()
        if(isPopularFold){
            val filePath = item.path ?: return false
            val extension = FilenameUtils.getExtension(filePath)
            if (!TextUtils.isEmpty(extension)) {
                // Extensions are compared case-insensitively. For example, "pkg.OZIP" yields
                // "OZIP", which Locale.ROOT lowercases to "ozip" regardless of the device's
                // default locale.
                if (extension.lowercase(Locale.ROOT) == "ozip") {
                    // 首先用 isPopularFold 对应的扫描器
                    val result = try {
                        // withTimeout wraps the dispatcher switch, so the 1000 ms limit covers the
                        // whole scan. On expiry, the caught TimeoutCancellationException returns
                        // false at once, and the fallback scan is never tried.
                        withTimeout(1000L) {  // 1000ms超时检查
                            withContext(Dispatchers.IO) {
                                UpgradePackageScanner(true).scanPackage(filePath)
                            }
                        }
                    } catch (e: TimeoutCancellationException) {
                        FileManagerLog.debugWithTag("BaseFileBean", "checkExist timeout")
                        return false
                    }

                    if (result != null) {
                        // Only a non-null scan result reaches the dialog helper, which receives it
                        // together with the path. The second argument is passed as null.
                        UpgradeDialogHelper.checkAndShowUpdate(activity,null,filePath,result)
                        return true
                    }

                    // 支持时再用另一种扫描器重试
                    if (CommonUtils.isFallbackScanSupported()) {
                        val retryResult = try {
                            withTimeout(1000L) {  // 1000ms超时检查
                                withContext(Dispatchers.IO) {
                                    UpgradePackageScanner(false).scanPackage(filePath)
                                }
                            }
                        } catch (e: TimeoutCancellationException) {
                            FileManagerLog.debugWithTag("BaseFileBean", "checkExist timeout")
                            return false
                        }
                        if (retryResult != null) {
                            UpgradeDialogHelper.checkAndShowUpdate(activity,null,filePath,retryResult)
                            return true
                        }
                        return false
                    }
                    return false
                } else {
                    return false
                }
            } else {
                return false
            }
        }else{
            // 否则直接用 UpgradePackageScanner(false) 扫描
            val filePath = item.path ?: return false
            val result = try {
                withTimeout(1000L) {  // 1000ms超时检查
                    withContext(Dispatchers.IO) {
                        UpgradePackageScanner(false).scanPackage(filePath)
                    }
                }
            } catch (e: TimeoutCancellationException) {
                FileManagerLog.debugWithTag("BaseFileBean", "checkExist timeout")
                return false
            }
            if (result != null) {
                UpgradeDialogHelper.checkAndShowUpdate(activity,null,filePath,result)
                return true
            }
            return false
        }
    }

    /**
     * 判断传入的文件是否为升级安装包
     * @param item 要检查的文件
     * @return 如果是升级包返回true，否则返回false
     */
    @JvmStatic
    suspend fun checkExist(item: FileItem2): Boolean {
        // This method uses the same gate and scan sequence as checkExistAndOpen but never shows a
        // dialog, so it suits callers that only need a yes/no answer.
        if (withContext(Dispatchers.IO) { !PropertyCompat.isUpgradeCheckSupported() }) return false

        val isPopularFold = FeatureCompat.isPopularFold()
        val filePath = item.path ?: return false
        val extension = FilenameUtils.getExtension(filePath)

        // isPopularFold 时只接受 ozip 扩展名
        if (isPopularFold) {
            if (extension.isNullOrEmpty()) return false
            if (extension.lowercase(Locale.ROOT) != "ozip") return false
        }

        // 首先尝试指定扫描器
        val result = try {
            withTimeout(1000L) {  // 1000ms超时检查
                withContext(Dispatchers.IO) {
                    // Passing isPopularFold as the flag selects the same first scanner that
                    // checkExistAndOpen uses on each device type.
                    UpgradePackageScanner(isPopularFold).scanPackage(filePath)
                }
            }
        } catch (e: TimeoutCancellationException) {
           FileManagerLog.debugWithTag("BaseFileBean","checkExist timeout")
            return false
        }

        if (result != null) {
            return true
        }

        // isPopularFold 且支持时，再用另一种扫描器重试
        if (isPopularFold && CommonUtils.isFallbackScanSupported()) {
            val retryResult = try {
                withTimeout(1000L) {  // 1000ms超时检查
                    withContext(Dispatchers.IO) {
                        UpgradePackageScanner(false).scanPackage(filePath)
                    }
                }
            } catch (e: TimeoutCancellationException) {
                FileManagerLog.debugWithTag("BaseFileBean","checkExist timeout")
                return false
            }
            return retryResult != null
        }

        return false
    }
}
