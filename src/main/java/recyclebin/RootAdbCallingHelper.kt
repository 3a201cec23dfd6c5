/*
 * Packs a ContentValues result into a Bundle for a provider call, choosing the form by the caller.
 * When the calling package reads "root", each value is copied as its own bundle entry; any other
 * caller gets the ContentValues as one parcelable under the given key.
 */
package recyclebin

import android.content.ContentProvider
import android.content.ContentValues
import android.os.Bundle
import com.velvatra.common.utils.AndroidVersion
import com.velvatra.common.utils.BundleUtils2
import com.velvatra.common.utils.LogUtils

object RootAdbCallingHelper {

    private fun Bundle.putValueToBundle(key: String, value: Any?) {
        val wrapper = com.oplus.wrapper.os.Bundle(this)
        wrapper.putObject(key, value)
    }

    @JvmStatic
    fun toBundle(values: ContentValues): Bundle {
        return Bundle().apply {
            values.keySet().forEach { putValueToBundle(it, values.get(it)) }
        }
    }

    @JvmStatic
    fun isRootAdbCall(calledProvider: ContentProvider): Boolean {
        // On API 30 and later a failing callingPackage falls back to callingPackageUnchecked;
        // earlier, a failure gives an empty string, which never equals "root".
        val call = if (AndroidVersion.isSdkAtLeast30()) {
            runCatching { calledProvider.callingPackage }.getOrDefault(calledProvider.callingPackageUnchecked)
        } else {
            runCatching { calledProvider.callingPackage }.let { result ->
                if (result.isFailure) "" else result.getOrNull()
            }
        }
        return ("root" == call)
    }

    @JvmStatic
    fun buildResult(calledProvider: ContentProvider, resultKey: String, resultValue: ContentValues): Bundle {
        return if (isRootAdbCall(calledProvider)) {
            LogUtils.w("RootAdbCallingHelper", "WARNING! Call from root adb, provider=$calledProvider")
            toBundle(resultValue)
        } else {
            BundleUtils2.createBundle().apply {
                putParcelable(resultKey, resultValue)
            }
        }
    }
}
