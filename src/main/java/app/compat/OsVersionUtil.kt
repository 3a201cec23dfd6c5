package app.compat

import com.velvatra.common.utils.VersionUtils
import com.oplus.os.OplusBuild

/**
 * Description 获取系统版本号工具类
 */
object OsVersionUtil {

    /**
     * Description 获取系统子版本号
     */
    @JvmStatic
    fun getSdkSubVersion(): Int {
        // Below SDK 33 the result is 0 rather than a version number.
        return if (VersionUtils.isSdkAtLeast33()) {
            OplusBuild.VERSION.SDK_SUB_VERSION
        } else {
            0
        }
    }

    /**
     * Description 获取系统版本号
     */
    @JvmStatic
    fun getSdkVersion(): Int {
        // Same rule: 0 below SDK 33.
        return if (VersionUtils.isSdkAtLeast33()) {
            OplusBuild.VERSION.SDK_VERSION
        } else {
            0
        }
    }

    /**
     * Description 获取系统 OS 的版本号
     */
    @JvmStatic
    fun getOsVersion(): Int {
        // Which of the two readers runs is left to ApiSelector.selectByFeatureFlag. Each reader returns
        // its source's value unchanged.
        return ApiSelector.selectByFeatureFlag(
            { getOplusOsVersion() },
            { getHeytapOsVersion() }
        )
    }

    private fun getOplusOsVersion(): Int {
        return OplusBuild.getOplusOSVERSION()
    }

    private fun getHeytapOsVersion(): Int {
        return OplusBuild.getOplusOSVERSION()
    }

    /**
     * Description 获取系统 OS 的版本
     */
    @JvmStatic
    fun getOsRelease(): String {
        return ApiSelector.selectByFeatureFlag(
            { getOplusRelease() },
            { getHeytapRelease() }
        )
    }

    private fun getOplusRelease(): String {
        return OplusBuild.VERSION.RELEASE
    }

    private fun getHeytapRelease(): String {
        return OplusBuild.VERSION.RELEASE
    }
}
