package dfm

import android.app.Activity
import android.content.Context
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import filemanager.navigation.BrowserCallbacks
import java.util.function.Consumer

/**
 * The distributed-files (DFM) page as the rest of the program reaches it: starting and leaving the
 * remote device's files, and the page fragment's menu, navigation and selection callbacks.
 */
interface CategoryDfmService : BrowserCallbacks {
    fun getCurrentDfmPath(): String?

    fun exitDfm()

    fun initDfm(context: Context, needInit: Boolean)

    override fun getFragment(activity: Activity): Fragment

    fun initConflictHandler(activity: AppCompatActivity)

    fun startDfm(activity: Activity, deviceName: String, path: String, jumpAllTab: Boolean)

    fun getDfsDevice(consumer: Consumer<Boolean>): Bundle?
}
