/*
 * Holds the process-wide application context and a set of global flags as a singleton. init must
 * run before any context getter, because instance is a Delegates.notNull property and throws until
 * it is set. onCreate runs setup steps in a fixed order: crash handler, drag-drop, thumbnails, the
 * startup module and the ad modules. Each injected factory is passed to
 * CloudDriveNotifier.onInjected. The flags marked @Volatile are read and written across threads
 * through plain getters and setters.
 */
package com.velvatra.common

import filemanager.card.AdApi
import adrelate.AdRelateApi
import android.app.Application
import android.content.Context
import android.net.Uri
import cloud.CloudDriveNotifier
import com.velvatra.common.crashhandler.CrashHandler
import com.velvatra.common.fileutils.UriHelper
import com.velvatra.common.utils.CommonUtils
import com.velvatra.common.utils.InjectorUtils
import com.velvatra.common.utils.LogUtils
import com.velvatra.common.utils.StatisticsUtils
import com.velvatra.common.utils.WpsStateUtils
import com.velvatra.thumbnail.IPathToUriCallback
import com.velvatra.thumbnail.ThumbnailManager
import com.oplus.dropdrag.DragDropSdkManager
import app.compat.FeatureCompat
import app.compat.PropertyCompat
import startup.StartupApi
import java.util.UUID
import kotlin.properties.Delegates

object MyApplication {
    /**
     * Reading this before init throws IllegalStateException.
     */
    var instance: Context by Delegates.notNull()

    private var romName: String = ""

    private var buildBrand: String = ""

    private var buildRegion: String = ""

    private var processName: String = ""

    private var displayMode: Boolean = true

    /**
     * Created once per process on the first getUuid call, so each new process gets a new value.
     */
    private val uuid = lazy {
        UUID.randomUUID().toString()
    }

    /**
     * getCachedList returns this same list, so changes made by one caller are seen by all.
     */
    private var cachedList: MutableList<Any> = mutableListOf<Any>()

    /**
     * Stays 0 until setSdkLevel is called.
     */
    @Volatile
    private var sdkLevel = 0

    /**
     * A null value means no ad setting has been stored yet.
     */
    @Volatile
    private var adEnabled: Boolean? = null

    @JvmStatic
    fun getRomName(): String = romName

    @JvmStatic
    fun getBuildBrand(): String = buildBrand

    @JvmStatic
    fun getBuildRegion(): String = buildRegion

    @JvmStatic
    fun getProcessName(): String = processName

    @JvmStatic
    fun init(context: Context, processName: String?) {
        instance = context
        LogUtils.info("MyApplication", "init context $instance")
        // A null process name is stored as "".
        this.processName = processName.orEmpty()
        // The first matching brand check decides the name, and the else branch is used when
        // neither matches.
        romName = when {
            CommonUtils.isRealme() -> "realme"
            CommonUtils.isOnePlus() -> "oneplus"
            else -> "oppo"
        }
        // Set last, so isInitialized returns true only after instance has been assigned.
        initialized = true
    }

    @JvmStatic
    fun setBuildInfo(buildBrand: String, buildRegion: String) {
        this.buildBrand = buildBrand
        this.buildRegion = buildRegion
    }

    @JvmStatic
    fun initDragDrop(application: Application) {
        DragDropSdkManager.setBaseLogTag("FileManager")
        DragDropSdkManager.setEnableLog(PropertyCompat.isLogEnabled())
        DragDropSdkManager.init(application)
    }

    fun initAdRelate(application: Application) {
        InjectorUtils.injectFactory<AdApi>()
            .also {
                CloudDriveNotifier.onInjected(it)
            }
        StatisticsUtils.setAdSdkVersion(null)
        InjectorUtils.injectFactory<AdRelateApi>()
            .also {
                CloudDriveNotifier.onInjected(it)
            }
    }

    @JvmStatic
    fun initThumbnail(application: Application) {
        ThumbnailManager.setBaseLogTag("FileManager")

        // This first document thumbnail config follows WpsStateUtils and gets usage priority 200.
        // The next config is enabled unless FeatureCompat reports a light version and gets
        // priority 100.
        ThumbnailManager.WpsDocConfigs.apply {
            setEnableThumbnail(WpsStateUtils.isEnabled())
            setUsagePriority(200)
        }

        ThumbnailManager.YoZoDocConfigs.apply {
            setEnableThumbnail(!FeatureCompat.isLightVersion())
            setUsagePriority(100)
        }
        // Lets ThumbnailManager turn a file path into a file-provider Uri through UriHelper.
        val pathToUriCallback = object : IPathToUriCallback {
            override fun getFileProviderUri(path: String?): Uri? {
                return UriHelper.getFileProviderUri(path)
            }
        }
        ThumbnailManager.init(
            application, PropertyCompat.isLogEnabled(), pathToUriCallback
        )
    }

    @JvmStatic
    fun onCreate(application: Application) {
        // The display mode is reset to true on every onCreate, so getDisplayMode returns 1 until
        // setGridEnabled(false) is called.
        displayMode = true
        CrashHandler.instance.init()
        initDragDrop(application)
        initThumbnail(application)
        InjectorUtils.injectFactory<StartupApi>()
            .also {
                CloudDriveNotifier.onInjected(it)
            }
        initAdRelate(application)
    }

    @JvmStatic
    fun getContext(): Context {
        return instance
    }

    @JvmStatic
    fun getAppContext(): Context {
        return getContext()
    }

    /** The same context under the property names many callers use. */
    @get:JvmName("appContextProperty")
    val appContext: Context
        get() = instance

    @get:JvmName("contextProperty")
    val context: Context
        get() = instance

    val mContext: Context
        get() = instance

    @JvmStatic
    fun getUuid(): String {
        return uuid.value
    }

    @JvmStatic
    fun getSdkLevel(): Int {
        return sdkLevel
    }

    @JvmStatic
    fun setSdkLevel(level: Int) {
        sdkLevel = level
    }

    @JvmStatic
    fun getAdEnabled(): Boolean? {
        return adEnabled
    }

    @JvmStatic
    fun setAdEnabled(enabled: Boolean?) {
        adEnabled = enabled
    }

    /**
     * Returns 1 when displayMode is true and 2 when it is false.
     */
    @JvmStatic
    fun getDisplayMode(): Int {
        return if (displayMode) 1 else 2
    }

    @JvmStatic
    fun setGridEnabled(enabled: Boolean) {
        displayMode = enabled
    }

    @JvmStatic
    fun getCachedList(): MutableList<Any> {
        return cachedList
    }

    @JvmStatic
    /** Whether this process has no screen in the foreground. */
    fun isAppBackground(): Boolean {
        // getMyMemoryState fills in the importance of this process. Anything other than
        // IMPORTANCE_FOREGROUND, such as a visible but unfocused state, counts as background.
        val info = android.app.ActivityManager.RunningAppProcessInfo()
        android.app.ActivityManager.getMyMemoryState(info)
        return info.importance != android.app.ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
    }

    fun isInitialized(): Boolean {
        return initialized
    }

    @JvmStatic
    fun isOpenFileCauseBg(): Boolean {
        return openFileCauseBg
    }

    /**
     * Written by init and read by isInitialized, possibly from other threads.
     */
    @Volatile
    private var initialized = false

    @Volatile
    private var openFileCauseBg = false

    @JvmStatic
    fun setOpenFileCauseBg(enabled: Boolean) {
        openFileCauseBg = enabled
    }
}
