package appfreeze

import android.content.pm.ApplicationInfo

/** Reads an app's freeze state from its application info: a disabled app counts as frozen. */
object AppFreezeStateResolver {
    @JvmStatic
    fun resolve(applicationInfo: ApplicationInfo): AppFreezeState =
        if (applicationInfo.enabled) AppFreezeState.NORMAL else AppFreezeState.FROZEN
}
