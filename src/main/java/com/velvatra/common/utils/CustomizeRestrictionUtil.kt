/*
 * Asks a platform restriction manager, found through reflection, whether the private safe is
 * disabled. The class is looked up by name at runtime, its static getInstance is called with the
 * application context, and isPrivateSafeDisabled is then invoked on that instance. Each listed
 * reflection failure is logged and the method returns false.
 */
package com.velvatra.common.utils

import android.content.Context
import com.velvatra.common.MyApplication
import java.lang.reflect.InvocationTargetException

/**
 * @Desription OplusCustomizeRestrictionManager Reflection
 *
 */
object CustomizeRestrictionUtil {

    @JvmStatic
    fun isPrivateSafeDisabled(): Boolean {
        try {
            // The class is resolved by its name at runtime, so a build without it raises
            // ClassNotFoundException here instead of failing to link.
            val linkPerClass = Class.forName("android.os.customize.OplusCustomizeRestrictionManager")
            // getInstance is static, so invoke gets a null receiver and passes the application
            // context as its single argument.
            val manager= linkPerClass.getMethod(
                "getInstance", Context::class.java).invoke(
                null, MyApplication.getContext())
            return linkPerClass.getMethod("isPrivateSafeDisabled").invoke(manager) as Boolean
        } catch (e: ClassNotFoundException) {
            // Each catch only logs the exception under the same tag and then falls through to the
            // final return.
            FileManagerLog.errorWithTag("PrivateSafeUtil2", "checkIsDisabledPrivateGarden $e")
        } catch (e: NoSuchMethodException) {
            FileManagerLog.errorWithTag("PrivateSafeUtil2", "checkIsDisabledPrivateGarden $e")
        } catch (e: SecurityException) {
            FileManagerLog.errorWithTag("PrivateSafeUtil2", "checkIsDisabledPrivateGarden $e")
        } catch (e: IllegalAccessException) {
            FileManagerLog.errorWithTag("PrivateSafeUtil2", "checkIsDisabledPrivateGarden $e")
        } catch (e: IllegalArgumentException) {
            FileManagerLog.errorWithTag("PrivateSafeUtil2", "checkIsDisabledPrivateGarden $e")
        } catch (e: InvocationTargetException) {
            FileManagerLog.errorWithTag("PrivateSafeUtil2", "checkIsDisabledPrivateGarden $e")
        }
        // Reached only after a caught failure, so false means "not disabled".
        return false
    }
}
