/*
 * Reads Android system properties, mostly through the Oplus property classes, and answers the
 * PropertyCompat.PropertyProvider queries from them. Most getters pass one key to
 * getSystemProperty and return its value, with an empty string as the default. getSystemProperty
 * and getOplusProperty both go through readProperty, which either lets read failures propagate or
 * logs them and returns the default. Each hands the actual read to a small reader object that
 * gives ApiSelector a platform reader and a fallback reader. The region getters chain several keys
 * and readers, moving to the next only while the value is still empty.
 */
package app.gallery

import android.content.ContentProviderClient
import android.os.OplusSystemProperties
import app.compat.ApiSelector
import app.compat.OsVersionUtil
import app.compat.PropertyCompat
import bb.OplusPropertyFallback
import bb.SystemPropertyFallback
import com.velvatra.common.MyApplication
import com.velvatra.common.utils.LogUtils
import com.oplus.wrapper.os.SystemProperties
import org.json.JSONObject

/**
 * Singleton provider that keeps no state between calls, so every getter reads its property afresh.
 */
object OPlusPropertyCompat : PropertyCompat.PropertyProvider {
    override fun getColorOsName(): String {
        return getSystemProperty("persist.sys.channel.info");
    }

    override fun getBuildVersionName(): String {
        return getSystemProperty("persist.sys.channel.country.info");
    }

    override fun getOsName(): String {
        return getSystemProperty("ro.build.version.release");
    }

    override fun getRegionName(): String {
        return getSystemProperty("ro.product.oplus_series");
    }

    override fun getModelName(): String {
        return getSystemProperty("persist.sys.oplus.anim_level");
    }

    override fun getBrandName(): String {
        return getSystemProperty("ro.product.name");
    }

    /**
     * Only the value "true", in any letter case, counts; a missing property reads as an empty
     * string and gives false.
     */
    override fun isLightOs(): Boolean {
        val isLightOs = getSystemProperty("ro.oplus.lightos")
        return "true".equals(isLightOs, ignoreCase = true)
    }

    override fun getVersionName(): String {
        // The literal is used only when OsVersionUtil.getOsRelease returns null.
        return OsVersionUtil.getOsRelease() ?: "V3.0.0"
    }

    override fun getOtaVersion(): String {
        return getSystemProperty("ro.build.version.ota");
    }

    override fun isSupported(): Boolean {
        return true;
    }

    override fun getRomSize(): String {
        return getSystemProperty("ro.product.romsize");
    }

    /**
     * Either property set to "true", ignoring case, is enough.
     */
    override fun isAssertEnabled(): Boolean {
        val exp = getSystemProperty("persist.sys.assert.panic")
        val exp2 = getSystemProperty("persist.sys.assert.enable")
        return "true".equals(exp, ignoreCase = true) || "true".equals(exp2, ignoreCase = true)
    }

    override fun getPipelineRegion(): String {
        return getSystemProperty("ro.oplus.pipeline.region");
    }

    /**
     * Tries up to four reads in order and stops at the first non-empty value. First the system key
     * through the Oplus reader, then the same key through the system reader, then the compatible
     * key through the Oplus reader, and last the compatible key through the system reader with
     * "CN" as default. Example: with version code 21 and no region property set, the keys are
     * swapped, all four reads come back empty or default, and the result is "CN".
     */
    override fun getBuildName(): String {
        val sdk = PropertyCompat.getColorOsVersionCode()
        var systemRegionKey = "persist.sys.oplus.region"
        var compatibleRegionKey = "persist.sys.oppo.region"
        // Below version code 22 the two keys swap roles, so the "oppo" key is tried before the
        // "oplus" one.
        if (sdk < 22) {
            compatibleRegionKey = "persist.sys.oplus.region"
            systemRegionKey = "persist.sys.oppo.region"
        }

        var systemRegionValue = ""
        // The true flag makes readProperty rethrow reader failures, so this runCatching is what
        // logs them and leaves the value empty.
        kotlin.runCatching {
            systemRegionValue = getOplusProperty(systemRegionKey, "", true)
        }.onFailure {
            LogUtils.warnWithTag(
                "OPlusPropertyCompatR",
                "getSystemRegion failed: ${it.message}"
            )
        }
        if (systemRegionValue.isEmpty()) {
            kotlin.runCatching {
                LogUtils.info("OPlusPropertyCompatR", "getOplusProperty empty, try getProperty $systemRegionKey")
                systemRegionValue = getSystemProperty(systemRegionKey)
            }.onFailure {
                LogUtils.warnWithTag(
                    "OPlusPropertyCompatR",
                    "getSystemRegion getProperty failed: ${it.message}"
                )
            }
        }

        // 系统属性获取为空时，兼容版
        if (systemRegionValue.isEmpty()) {
            kotlin.runCatching {
                LogUtils.info(
                    "OPlusPropertyCompatR",
                    "getSystemRegion : $systemRegionKey is empty, try $compatibleRegionKey"
                )
                // systemRegionValue is still empty here, so the default passed is an empty string.
                systemRegionValue = getOplusProperty(compatibleRegionKey, systemRegionValue, true)
            }.onFailure {
                LogUtils.warnWithTag(
                    "OPlusPropertyCompatR",
                    "getSystemRegion getOplusProperty failed: ${it.message}"
                )
            }
        }

        if (systemRegionValue.isEmpty()) {
            LogUtils.info("OPlusPropertyCompatR", "getOplusProperty is empty, try getProperty $compatibleRegionKey")
            // The false flag makes readProperty log a reader failure and return "CN", so this last
            // step does not throw from a reader failure.
            systemRegionValue = getSystemProperty(compatibleRegionKey, "CN", false)
        }

        return systemRegionValue
    }

    /**
     * Falls back from the legacy region mark key to the vendor key and finally to
     * PropertyCompat.getSystemRegion, so the result is empty only if that last call returns empty.
     */
    override fun getPhoneMarkRegion(): String {
        var phoneMarkRegion = ""
        kotlin.runCatching {
            // With the true flag a read failure surfaces here and is caught by this runCatching,
            // leaving the value empty.
            phoneMarkRegion = getSystemProperty("ro.oppo.regionmark", "", true)
        }.onFailure {
            LogUtils.warnWithTag(
                "OPlusPropertyCompatR",
                "getPhoneMarkRegion failed: ${it.message}"
            )
        }
        if (phoneMarkRegion.isEmpty()) {
            LogUtils.info("OPlusPropertyCompatR", "getPhoneMarkRegion : ro.oppo.regionmark is empty, try ro.vendor.oplus.regionmark")
            phoneMarkRegion = getSystemProperty("ro.vendor.oplus.regionmark")
        }
        if (phoneMarkRegion.isEmpty()) {
            phoneMarkRegion = PropertyCompat.getSystemRegion()
            LogUtils.debugWithTag("OPlusPropertyCompatR", "getPhoneMarkRegion empty, use system region=$phoneMarkRegion")
        }
        return phoneMarkRegion
    }

    override fun getHardware(): String {
        return getSystemProperty("ro.hardware");
    }

    override fun getSdkName(): String {
        return getSystemProperty("ro.oplus.pipeline.carrier");
    }

    /**
     * Reads the key through the system reader first and asks the Oplus reader only when that gives
     * exactly an empty string.
     */
    override fun getPepProjectName(): String {
        var rsa = getSystemProperty("ro.oplus.rsa")
        if (rsa == "") {
            rsa = getOplusProperty("ro.oplus.rsa")
        }
        return rsa
    }

    /**
     * Asks an OTA content provider, trying the oppo URI first and the oplus URI only when no
     * client can be acquired. Returns true only when the JSON reply has supportLocalUpdate true
     * and isABUpdateDevice false. Any failure returns false: with no provider the data is an empty
     * string, JSONObject rejects it and the catch below handles it, as it does a missing key.
     */
    override fun isNeedUpdateByOta(): Boolean {
        return try {
            val providerClient: ContentProviderClient? = MyApplication.getContext().getContentResolver()
                .acquireContentProviderClient(storage2.StorageLocations.oppoOtaUri)
            val result = if (providerClient != null) {
                // use closes the provider client after the call, also when the call throws.
                providerClient.use { client ->
                    client.call("callSupportLocalUpdate", null, null)
                }
            } else {
                val providerClientOlus: ContentProviderClient? = MyApplication.getContext().getContentResolver()
                    .acquireContentProviderClient(storage2.StorageLocations.oplusOtaUri)
                if (providerClientOlus != null) {
                    providerClientOlus.use { client ->
                        client.call("callSupportLocalUpdate", null, null);
                    }
                } else {
                    null
                }
            }
            val data = result?.getString("data") ?: ""
            val json = JSONObject(data)
            val supportLocalUpdate = json.getBoolean("supportLocalUpdate")
            val isABUpdateDevice = json.getBoolean("isABUpdateDevice")
            LogUtils.debugWithTag(
                "OPlusPropertyCompatR",
                "isNeedUpdateByOta: $supportLocalUpdate, $isABUpdateDevice"
            )
            supportLocalUpdate && !isABUpdateDevice
        } catch (e: Exception) {
            LogUtils.errorWithTag("OPlusPropertyCompatR", "isNeedUpdateByOta: exception $e")
            false
        }
    }

    override fun isGdprType(): Boolean {
        val property = getSystemProperty("ro.oplus.image.my_heytap.type")
        LogUtils.debugWithTag("OPlusPropertyCompatR", "property: $property")
        // Only "GDPR", in any letter case, gives true.
        return "GDPR".equals(property, ignoreCase = true)
    }

    /**
     * Calls the reader function with the key and the default. When getWithNonNull is true the call
     * is made bare and any exception reaches the caller; otherwise a failure is logged and the
     * default is returned. The result is cast to T unchecked, so the reader has to return a value
     * of the default's type.
     */
    fun <T: Any> readProperty(
        key: String,
        value: T,
        getWithNonNull: Boolean,
        function: (n: String, d: T) -> Any?
    ): T {
        // When set, failures are rethrown to the caller instead of falling back to the default
        val property = if (getWithNonNull) {
            function(key, value)
        } else {
            runCatching {
                function(key, value)
            }.onFailure {
            LogUtils.warnWithTag(
                "OPlusPropertyCompatR",
                "getProperty failed: $key, ${it.message}"
            )
            }.getOrDefault(value)
        }
        LogUtils.debugWithTag(
            "OPlusPropertyCompatR",
            "getProperty done: n=${key}, v=${property}, default=${value}"
        )
        return property as T;
    }

    fun getOplusProperty(name: String, default: String = "", forceUseOldMethod: Boolean = false): String {
        // forceUseOldMethod is passed on as getWithNonNull, so true means reader failures
        // propagate.
        return readProperty(name, default, forceUseOldMethod, OplusPropertyReader::readProperty)
    }

    private object OplusPropertyReader {
        /**
         * ApiSelector.selectByVersion receives 30, 0 and two readers: the first goes through
         * OplusSystemProperties, the second through OplusPropertyFallback, turning a null result
         * into the default.
         */
        fun readProperty(key: String, default: String): String {
            return ApiSelector.selectByVersion(
                30,
                0,
                { readOplusProperty(key, default) },
                { readFallback(key, default) }
            )
        }

        private fun readOplusProperty(key: String, default: String): String {
            return OplusSystemProperties.get(key, default)
        }

        private fun readFallback(key: String, default: String): String {
            return OplusPropertyFallback.getProperty(key, default) ?: default
        }
    }

    fun getSystemProperty(name: String, default: String = "", forceUseOldMethod: Boolean = false): String {
        return readProperty(name, default, forceUseOldMethod, SystemPropertyReader::readProperty)
    }

    private object SystemPropertyReader {
        /**
         * ApiSelector.selectByVersion receives 30, 0 and two readers: the first goes through the
         * wrapper SystemProperties, the second through SystemPropertyFallback, turning a null
         * result into the default.
         */
        fun readProperty(key: String, default: String): String {
            return ApiSelector.selectByVersion(
                30,
                0,
                { readSystemProperty(key, default) },
                { readFallbackProperty(key, default) }
            )
        }

        private fun readSystemProperty(key: String, default: String): String {
            return SystemProperties.get(key, default)
        }

        private fun readFallbackProperty(key: String, default: String): String {
            return SystemPropertyFallback.getProperty(key, default) ?: default
        }
    }
}
