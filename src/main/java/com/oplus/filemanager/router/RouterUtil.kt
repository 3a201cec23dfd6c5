/*
 * Routes file-list page calls to per-category handlers and keeps a registry of services looked up
 * by name. Both maps are filled once, by initData, when the object first initializes. Each entry
 * comes from InjectorUtils.injectFactory inside runCatching, so a failure is logged and stored as
 * null. Callers therefore see a missing service and a failed one the same way. Category calls
 * first fold the type through getCurrentType so a whole range shares one entry, then cast that
 * entry to BrowserCallbacks and forward the fragment. The remaining methods skip the routers and
 * act on a PreviewCombineFragment, its list page or a FilePreviewView wrapper, and return false,
 * null or an empty string when the fragment does not match.
 */
package com.oplus.filemanager.router

import filemanager.card.AdApi
import album.CategoryAlbumApi
import app.lifecycle.ActivityStateListener
import android.app.Activity
import android.view.DragEvent
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import androidx.fragment.app.Fragment
import app.activity.ActivityCallbacks
import app.filebrowser.FileBrowserLauncher
import app.filelist.FileItem2
import app.filelist.SelectionViewModel
import app.callback.RecyclerViewHost
import com.velvatra.common.filepreview.FilePreviewView
import fragmentapi.IDragFragment
import app.helper.CategoryHelper
import app.toolbar.ToolbarLayoutListener
import appmanager.AppManagerApi
import appmarket.DependencyProvider
import appswitch.AppSwitchApi
import categoryapi.CategoryApi
import category.CategoryProvider
import cloudbrowser.FileCloudBrowserApi
import cloudconfig.CloudConfigApi
import service.CloudDriveService
import com.velvatra.common.filepreview.PreviewCombineFragment
import com.velvatra.common.utils.InjectorUtils
import com.velvatra.common.utils.LogUtils
import com.oplus.filemanager.interfaze.categoryapk.ICategoryApkApi
import com.oplus.filemanager.interfaze.selronor.ISelroNor
import compress.CategoryCompressApi
import dfm.CategoryDfmService
import dmp.DmpApi
import document.DocumentCategoryHandler
import extension.FileExtensionConfig
import download.DownloadManager
import feedback.FeedbackApi
import file.transfer.FileTransferHandler
import fileaction.FileActionProvider
import navigation.PickerNavigator
import filemanager.navigation.BrowserCallbacks
import license.LicenseApi
import oaps.OapsApi
import pagerouter.PageRouterApi
import preview.PreviewApi
import questionnaire.QuestionnaireApi
import recentcard.RecentCardWidgetApi
import search.GlobalSearchController
import shortcut.ShortcutFolderApi
import sync.SyncController
import sync.bridge.SynergyBridge
import wechat.WeChatSdkApi

/**
 * As a Kotlin object it has a single instance, and its init block runs once, on first access,
 * under the JVM class-initialization lock. Both maps are therefore complete before any method can
 * read them.
 */
object RouterUtil {
    // Services looked up by name
    private val map: HashMap<String, Any?> = HashMap()
    // Fragment routers keyed by category type
    private val fmHintRouter: HashMap<Int, Any?> = HashMap()

    init {
        // Fills both maps before the object can be used. Each factory call is wrapped in
        // runCatching, so one factory that throws does not stop the others.
        initData()
    }

    /**
     * The router methods share this pattern. The type is folded by getCurrentType, and if no
     * router or a null router is stored for the result, the call does nothing. A stored value that
     * does not implement BrowserCallbacks makes the cast throw ClassCastException.
     */
    fun backToTop(fragment: Fragment, type: Int) {
        fmHintRouter[type.getCurrentType()]?.let {
            (it as BrowserCallbacks).backToTop(fragment)
        }
    }

    /**
     * With no router for the folded type, the page stays in selection mode, because nothing else
     * here exits it.
     */
    fun exitSelectionMode(fragment: Fragment, type: Int) {
        fmHintRouter[type.getCurrentType()]?.let {
            (it as BrowserCallbacks).exitSelectionMode(fragment)
        }
    }

    /**
     * The request code and the list are forwarded unchanged. Only the type is folded to find the
     * router.
     */
    fun fromSelectPathResult(fragment: Fragment, requestCode: Int, path: MutableList<*>, type: Int) {
        fmHintRouter[type.getCurrentType()]?.let {
            (it as BrowserCallbacks).fromSelectPathResult(fragment, requestCode, path)
        }
    }

    /**
     * Never returns null. With no router, a null router, or a router that yields null, the caller
     * gets a new empty Fragment.
     */
    fun getFragment(activity: Activity, type: Int): Fragment {
        // The cast runs before getFragment, so a stored value of the wrong type throws instead of
        // falling back to an empty Fragment.
        fmHintRouter[type.getCurrentType()]?.let {
            return ((it as BrowserCallbacks).getFragment(activity) ?: Fragment())
        }
        return Fragment()
    }

    /**
     * Returns whatever initData stored under this exact, case-sensitive name, for example
     * "CloudConfig". An unknown name and a failed injection both give null, and the caller must
     * cast the result to the service type it expects.
     */
    fun getServiceByName(name: String): Any? {
        return map[name]
    }

    // Types inside a range share the router registered for that range
    private fun Int.getCurrentType(): Int {
        // The checks run in this order and the first match wins, so a type that two checks accept
        // takes the earlier key. A type that matches no check is used as its own key. For example,
        // 1001 finds the FileActionProvider entry unless a range check claims it first.
        return when {
            CategoryHelper.isTypeInRangeThreeMillion(this) -> {
                3000000
            }
            CategoryHelper.isTypeInRangeFourMillion(this) -> {
                4000000
            }
            CategoryHelper.isTypeAboveFiveMillion(this) -> {
                5000000
            }
            CategoryHelper.isTypeInRangeOneMillion(this) -> {
                // This range folds to 1010000, not a round million. That is the key where initData
                // stores the DownloadManager entry.
                1010000
            }
            else -> { this }
        }
    }

    /**
     * Only a PreviewCombineFragment can answer. Any other fragment gives null, which means there
     * is no preview list, not that the list is empty.
     */
    fun getPreviewFiles(fragment: Fragment): ArrayList<*>? {
        if (fragment is PreviewCombineFragment) {
            return fragment.listFragmentItems()
        }
        return null
    }

    /**
     * The return type is nullable, but null is never returned. The result is false unless a
     * preview fragment receives a non-null event, and then handleDrag decides.
     */
    fun onDragEvent(fragment: Fragment, event: DragEvent?): Boolean? {
        if (fragment is PreviewCombineFragment) {
            event?.let {
                return fragment.handleDrag(it)
            }
        }
        return false
    }

    private fun initData() {
        // Every block below follows one pattern: inject, log any Throwable with its message, then
        // store getOrNull. After a failure getOrNull is null, but the key is still written.
        val runCatching = runCatching {
            InjectorUtils.injectFactory<CategoryAlbumApi>()
        }
        runCatching.exceptionOrNull()?.let {
            LogUtils.errorWithTag("Injector", "inject has error:${it.message}")

        }
        // Router for category 99. The same interface is injected again later under the name
        // "CategoryAlbum", through a separate injectFactory call.
        fmHintRouter[99] = runCatching.getOrNull()

        val runCatching2 = runCatching {
            InjectorUtils.injectFactory<ActivityStateListener>()
        }
        runCatching2.exceptionOrNull()?.let {
            LogUtils.errorWithTag("Injector", "inject has error:${it.message}")

        }
        fmHintRouter[1] = runCatching2.getOrNull()

        val runCatching3 = runCatching {
            InjectorUtils.injectFactory<ICategoryApkApi>()
        }
        runCatching3.exceptionOrNull()?.let {
            LogUtils.errorWithTag("Injector", "inject has error:${it.message}")

        }
        fmHintRouter[16] = runCatching3.getOrNull()

        val runCatching4 = runCatching {
            InjectorUtils.injectFactory<CategoryApi>()
        }
        runCatching4.exceptionOrNull()?.let {
            LogUtils.errorWithTag("Injector", "inject has error:${it.message}")

        }
        fmHintRouter[4] = runCatching4.getOrNull()

        val runCatching5 = runCatching {
            InjectorUtils.injectFactory<CategoryApi>()
        }
        runCatching5.exceptionOrNull()?.let {
            LogUtils.errorWithTag("Injector", "inject has error:${it.message}")

        }
        // Types 4 and 2 both get a CategoryApi router, each from its own injectFactory call.
        fmHintRouter[2] = runCatching5.getOrNull()

        val runCatching6 = runCatching {
            InjectorUtils.injectFactory<CategoryCompressApi>()
        }
        runCatching6.exceptionOrNull()?.let {
            LogUtils.errorWithTag("Injector", "inject has error:${it.message}")

        }
        fmHintRouter[32] = runCatching6.getOrNull()


        val runCatching7 = runCatching {
            InjectorUtils.injectFactory<DocumentCategoryHandler>()
        }
        runCatching7.exceptionOrNull()?.let {
            LogUtils.errorWithTag("Injector", "inject has error:${it.message}")

        }
        fmHintRouter[3] = runCatching7.getOrNull()

        val runCatching8 = runCatching {
            InjectorUtils.injectFactory<PreviewApi>()
        }
        runCatching8.exceptionOrNull()?.let {
            LogUtils.errorWithTag("Injector", "inject has error:${it.message}")

        }
        fmHintRouter[33] = runCatching8.getOrNull()

        val runCatching9 = runCatching {
            InjectorUtils.injectFactory<FileBrowserLauncher>()
        }
        runCatching9.exceptionOrNull()?.let {
            LogUtils.errorWithTag("Injector", "inject has error:${it.message}")

        }
        // Types 1006, 1007, 10071 and 1009 all get FileBrowserLauncher routers. 1006 is also the
        // one exact type that getRenamedName accepts.
        fmHintRouter[1006] = runCatching9.getOrNull()

        val runCatching10 = runCatching {
            InjectorUtils.injectFactory<FileBrowserLauncher>()
        }
        runCatching10.exceptionOrNull()?.let {
            LogUtils.errorWithTag("Injector", "inject has error:${it.message}")

        }
        fmHintRouter[1007] = runCatching10.getOrNull()

        val runCatching11 = runCatching {
            InjectorUtils.injectFactory<FileBrowserLauncher>()
        }
        runCatching11.exceptionOrNull()?.let {
            LogUtils.errorWithTag("Injector", "inject has error:${it.message}")

        }
        fmHintRouter[10071] = runCatching11.getOrNull()

        val runCatching12 = runCatching {
            InjectorUtils.injectFactory<CategoryProvider>()
        }
        runCatching12.exceptionOrNull()?.let {
            LogUtils.errorWithTag("Injector", "inject has error:${it.message}")

        }
        // Range key: getCurrentType sends every type in the three-million range to this entry.
        fmHintRouter[3000000] = runCatching12.getOrNull()

        val runCatching13 = runCatching {
            InjectorUtils.injectFactory<FileActionProvider>()
        }
        runCatching13.exceptionOrNull()?.let {
            LogUtils.errorWithTag("Injector", "inject has error:${it.message}")

        }
        fmHintRouter[1001] = runCatching13.getOrNull()

        val runCatching14 = runCatching {
            InjectorUtils.injectFactory<FileBrowserLauncher>()
        }
        runCatching14.exceptionOrNull()?.let {
            LogUtils.errorWithTag("Injector", "inject has error:${it.message}")

        }
        fmHintRouter[1009] = runCatching14.getOrNull()

        val runCatching15 = runCatching {
            InjectorUtils.injectFactory<ActivityCallbacks>()
        }
        runCatching15.exceptionOrNull()?.let {
            LogUtils.errorWithTag("Injector", "inject has error:${it.message}")

        }
        fmHintRouter[1012] = runCatching15.getOrNull()

        val runCatching16 = runCatching {
            InjectorUtils.injectFactory<FileCloudBrowserApi>()
        }
        runCatching16.exceptionOrNull()?.let {
            LogUtils.errorWithTag("Injector", "inject has error:${it.message}")

        }
        fmHintRouter[2052] = runCatching16.getOrNull()

        val runCatching17 = runCatching {
            InjectorUtils.injectFactory<FileCloudBrowserApi>()
        }
        runCatching17.exceptionOrNull()?.let {
            LogUtils.errorWithTag("Injector", "inject has error:${it.message}")

        }
        fmHintRouter[2053] = runCatching17.getOrNull()


        val runCatching18 = runCatching {
            InjectorUtils.injectFactory<CategoryDfmService>()
        }
        runCatching18.exceptionOrNull()?.let {
            LogUtils.errorWithTag("Injector", "inject has error:${it.message}")

        }
        fmHintRouter[2054] = runCatching18.getOrNull()

        val runCatching19 = runCatching {
            InjectorUtils.injectFactory<PageRouterApi>()
        }
        runCatching19.exceptionOrNull()?.let {
            LogUtils.errorWithTag("Injector", "inject has error:${it.message}")

        }
        fmHintRouter[1003] = runCatching19.getOrNull()

        val runCatching20 = runCatching {
            InjectorUtils.injectFactory<SynergyBridge>()
        }
        runCatching20.exceptionOrNull()?.let {
            LogUtils.errorWithTag("Injector", "inject has error:${it.message}")

        }
        // Range key for every type that CategoryHelper places above five million.
        fmHintRouter[5000000] = runCatching20.getOrNull()

        val runCatching21 = runCatching {
            InjectorUtils.injectFactory<ShortcutFolderApi>()
        }
        runCatching21.exceptionOrNull()?.let {
            LogUtils.errorWithTag("Injector", "inject has error:${it.message}")

        }
        // Range key for the four-million range.
        fmHintRouter[4000000] = runCatching21.getOrNull()

        val runCatching22 = runCatching {
            InjectorUtils.injectFactory<DownloadManager>()
        }
        runCatching22.exceptionOrNull()?.let {
            LogUtils.errorWithTag("Injector", "inject has error:${it.message}")

        }
        // Types in the one-million range fold to this key, so they all share the DownloadManager
        // entry.
        fmHintRouter[1010000] = runCatching22.getOrNull()

        val runCatching23 = runCatching {
            InjectorUtils.injectFactory<AdApi>()
        }
        runCatching23.exceptionOrNull()?.let {
            LogUtils.errorWithTag("Injector", "inject has error:${it.message}")

        }
        // From here on, entries go into the name registry that getServiceByName reads. A caller
        // must match these strings exactly.
        map["Ad:Overseas"] = runCatching23.getOrNull()

        val runCatching24 = runCatching {
            InjectorUtils.injectFactory<CategoryAlbumApi>()
        }
        runCatching24.exceptionOrNull()?.let {
            LogUtils.errorWithTag("Injector", "inject has error:${it.message}")

        }
        map["CategoryAlbum"] = runCatching24.getOrNull()

        val runCatching25 = runCatching {
            InjectorUtils.injectFactory<ActivityStateListener>()
        }
        runCatching25.exceptionOrNull()?.let {
            LogUtils.errorWithTag("Injector", "inject has error:${it.message}")

        }
        map["CategoryAlbumSet"] = runCatching25.getOrNull()

        val runCatching26 = runCatching {
            InjectorUtils.injectFactory<ICategoryApkApi>()
        }
        runCatching26.exceptionOrNull()?.let {
            LogUtils.errorWithTag("Injector", "inject has error:${it.message}")

        }
        map["CategoryApk"] = runCatching26.getOrNull()

        val runCatching27 = runCatching {
            InjectorUtils.injectFactory<AppManagerApi>()
        }
        runCatching27.exceptionOrNull()?.let {
            LogUtils.errorWithTag("Injector", "inject has error:${it.message}")

        }
        map["appManager"] = runCatching27.getOrNull()

        val runCatching28 = runCatching {
            InjectorUtils.injectFactory<DependencyProvider>()
        }
        runCatching28.exceptionOrNull()?.let {
            LogUtils.errorWithTag("Injector", "inject has error:${it.message}")

        }
        map["AppMarketManager"] = runCatching28.getOrNull()

        val runCatching29 = runCatching {
            InjectorUtils.injectFactory<CategoryApi>()
        }
        runCatching29.exceptionOrNull()?.let {
            LogUtils.errorWithTag("Injector", "inject has error:${it.message}")

        }
        map["CategoryAudioVideo"] = runCatching29.getOrNull()

        val runCatching30 = runCatching {
            InjectorUtils.injectFactory<CategoryCompressApi>()
        }
        runCatching30.exceptionOrNull()?.let {
            LogUtils.errorWithTag("Injector", "inject has error:${it.message}")

        }
        map["CategoryCompress"] = runCatching30.getOrNull()

        val runCatching31 = runCatching {
            InjectorUtils.injectFactory<CategoryDfmService>()
        }
        runCatching31.exceptionOrNull()?.let {
            LogUtils.errorWithTag("Injector", "inject has error:${it.message}")

        }
        map["CategoryDFM"] = runCatching31.getOrNull()

        val runCatching32 = runCatching {
            InjectorUtils.injectFactory<DocumentCategoryHandler>()
        }
        runCatching32.exceptionOrNull()?.let {
            LogUtils.errorWithTag("Injector", "inject has error:${it.message}")

        }
        map["CategoryDocument"] = runCatching32.getOrNull()

        val runCatching33 = runCatching {
            InjectorUtils.injectFactory<GlobalSearchController>()
        }
        runCatching33.exceptionOrNull()?.let {
            LogUtils.errorWithTag("Injector", "inject has error:${it.message}")

        }
        map["GlobalSearch"] = runCatching33.getOrNull()

        val runCatching34 = runCatching {
            InjectorUtils.injectFactory<CloudConfigApi>()
        }
        runCatching34.exceptionOrNull()?.let {
            LogUtils.errorWithTag("Injector", "inject has error:${it.message}")

        }
        map["CloudConfig"] = runCatching34.getOrNull()

        val runCatching35 = runCatching {
            InjectorUtils.injectFactory<CloudDriveService>()
        }
        runCatching35.exceptionOrNull()?.let {
            LogUtils.errorWithTag("Injector", "inject has error:${it.message}")

        }
        map["CloudDrive"] = runCatching35.getOrNull()

        val runCatching36 = runCatching {
            InjectorUtils.injectFactory<PreviewApi>()
        }
        runCatching36.exceptionOrNull()?.let {
            LogUtils.errorWithTag("Injector", "inject has error:${it.message}")

        }
        map["CompressPreview"] = runCatching36.getOrNull()

        val runCatching37 = runCatching {
            InjectorUtils.injectFactory<FileExtensionConfig>()
        }
        runCatching37.exceptionOrNull()?.let {
            LogUtils.errorWithTag("Injector", "inject has error:${it.message}")

        }
        map["OpenAnyFile"] = runCatching37.getOrNull()

        val runCatching38 = runCatching {
            InjectorUtils.injectFactory<FeedbackApi>()
        }
        runCatching38.exceptionOrNull()?.let {
            LogUtils.errorWithTag("Injector", "inject has error:${it.message}")

        }
        map["FeedBack"] = runCatching38.getOrNull()

        val runCatching39 = runCatching {
            InjectorUtils.injectFactory<FileBrowserLauncher>()
        }
        runCatching39.exceptionOrNull()?.let {
            LogUtils.errorWithTag("Injector", "inject has error:${it.message}")

        }
        map["FileBrowser"] = runCatching39.getOrNull()

        val runCatching40 = runCatching {
            InjectorUtils.injectFactory<PickerNavigator>()
        }
        runCatching40.exceptionOrNull()?.let {
            LogUtils.errorWithTag("Injector", "inject has error:${it.message}")

        }
        map["FileChoose"] = runCatching40.getOrNull()

        val runCatching41 = runCatching {
            InjectorUtils.injectFactory<FileCloudBrowserApi>()
        }
        runCatching41.exceptionOrNull()?.let {
            LogUtils.errorWithTag("Injector", "inject has error:${it.message}")

        }
        map["FileCloudBrowser"] = runCatching41.getOrNull()

        val runCatching42 = runCatching {
            InjectorUtils.injectFactory<ISelroNor>()
        }
        runCatching42.exceptionOrNull()?.let {
            LogUtils.errorWithTag("Injector", "inject has error:${it.message}")

        }
        map["SelroNor"] = runCatching42.getOrNull()

        val runCatching43 = runCatching {
            InjectorUtils.injectFactory<FileTransferHandler>()
        }
        runCatching43.exceptionOrNull()?.let {
            LogUtils.errorWithTag("Injector", "inject has error:${it.message}")

        }
        map["FileServiceSync"] = runCatching43.getOrNull()

        val runCatching44 = runCatching {
            InjectorUtils.injectFactory<SyncController>()
        }
        runCatching44.exceptionOrNull()?.let {
            LogUtils.errorWithTag("Injector", "inject has error:${it.message}")

        }
        map["HeytapAccount"] = runCatching44.getOrNull()

        val runCatching45 = runCatching {
            InjectorUtils.injectFactory<LicenseApi>()
        }
        runCatching45.exceptionOrNull()?.let {
            LogUtils.errorWithTag("Injector", "inject has error:${it.message}")

        }
        map["ICPLicense:License"] = runCatching45.getOrNull()

        val runCatching46 = runCatching {
            InjectorUtils.injectFactory<ActivityCallbacks>()
        }
        runCatching46.exceptionOrNull()?.let {
            LogUtils.errorWithTag("Injector", "inject has error:${it.message}")

        }
        map["Main"] = runCatching46.getOrNull()

        val runCatching47 = runCatching {
            InjectorUtils.injectFactory<OapsApi>()
        }
        runCatching47.exceptionOrNull()?.let {
            LogUtils.errorWithTag("Injector", "inject has error:${it.message}")

        }
        map["Oaps"] = runCatching47.getOrNull()

        val runCatching48 = runCatching {
            InjectorUtils.injectFactory<QuestionnaireApi>()
        }
        runCatching48.exceptionOrNull()?.let {
            LogUtils.errorWithTag("Injector", "inject has error:${it.message}")

        }
        map["Questionnaire"] = runCatching48.getOrNull()

        val runCatching49 = runCatching {
            InjectorUtils.injectFactory<RecentCardWidgetApi>()
        }
        runCatching49.exceptionOrNull()?.let {
            LogUtils.errorWithTag("Injector", "inject has error:${it.message}")

        }
        map["RecentCardWidgetApi"] = runCatching49.getOrNull()

        val runCatching50 = runCatching {
            InjectorUtils.injectFactory<FileActionProvider>()
        }
        runCatching50.exceptionOrNull()?.let {
            LogUtils.errorWithTag("Injector", "inject has error:${it.message}")

        }
        map["RecycleBin"] = runCatching50.getOrNull()

        val runCatching51 = runCatching {
            InjectorUtils.injectFactory<ToolbarLayoutListener>()
        }
        runCatching51.exceptionOrNull()?.let {
            LogUtils.errorWithTag("Injector", "inject has error:${it.message}")

        }
        map["Setting"] = runCatching51.getOrNull()

        val runCatching52 = runCatching {
            InjectorUtils.injectFactory<CategoryProvider>()
        }
        runCatching52.exceptionOrNull()?.let {
            LogUtils.errorWithTag("Injector", "inject has error:${it.message}")

        }
        map["SuperApp"] = runCatching52.getOrNull()

        val runCatching53 = runCatching {
            InjectorUtils.injectFactory<WeChatSdkApi>()
        }
        runCatching53.exceptionOrNull()?.let {
            LogUtils.errorWithTag("Injector", "inject has error:${it.message}")

        }
        map["WeChatSdk"] = runCatching53.getOrNull()

        val runCatching54 = runCatching {
            InjectorUtils.injectFactory<ICategoryApkApi>()
        }
        runCatching54.exceptionOrNull()?.let {
            LogUtils.errorWithTag("Injector", "inject has error:${it.message}")

        }
        // Uses the same interface type as "CategoryApk", stored under a second name from a
        // separate injection.
        map["getUnInstallApkCount"] = runCatching54.getOrNull()

        val runCatching55 = runCatching {
            InjectorUtils.injectFactory<ISelroNor>()
        }
        runCatching55.exceptionOrNull()?.let {
            LogUtils.errorWithTag("Injector", "inject has error:${it.message}")

        }
        // Uses the same interface type as "SelroNor", injected again for this second name.
        map["getAllFile"] = runCatching55.getOrNull()

        val runCatching56 = runCatching {
            InjectorUtils.injectFactory<DmpApi>()
        }
        runCatching56.exceptionOrNull()?.let {
            LogUtils.errorWithTag("Injector", "inject has error:${it.message}")

        }
        map["Dmp"] = runCatching56.getOrNull()

        val runCatching57 = runCatching {
            InjectorUtils.injectFactory<AppSwitchApi>()
        }
        runCatching57.exceptionOrNull()?.let {
            LogUtils.errorWithTag("Injector", "inject has error:${it.message}")

        }
        map["AppSwitch"] = runCatching57.getOrNull()
    }

    /**
     * Despite its name, this only tells a preview page that the item at path was removed. No
     * router is consulted, and other fragments are ignored.
     */
    fun updatePath(path: String, fragment: Fragment) {
        if (fragment is PreviewCombineFragment) {
            fragment.onItemRemoved(path)
        }
    }

    /**
     * Only the router fills the menu. With no router for the folded type, the menu is left exactly
     * as passed in.
     */
    fun createOptionsMenu(fragment: Fragment, menu: Menu, inflater: MenuInflater, type: Int) {
        fmHintRouter[type.getCurrentType()]?.let {
            (it as BrowserCallbacks).onCreateOptionsMenu(fragment, menu, inflater)
        }
    }

    /**
     * A false result covers two cases: no router exists for the folded type, or the router
     * declined the item.
     */
    fun onMenuItemSelected(fragment: Fragment, item: MenuItem, type: Int): Boolean {
        fmHintRouter[type.getCurrentType()]?.let {
            return (it as BrowserCallbacks).onMenuItemSelected(fragment, item)
        }
        return false
    }

    /**
     * Like onMenuItemSelected, false does not show whether a router was found.
     */
    fun onNavigationItemSelected(fragment: Fragment, item: MenuItem, type: Int): Boolean {
        fmHintRouter[type.getCurrentType()]?.let {
            return (it as BrowserCallbacks).onNavigationItemSelected(fragment, item)
        }
        return false
    }

    fun notifyPathRefresh(fragment: Fragment, type: Int, path: String) {
        // Two conditions must both hold: a router is registered for the folded type, and the
        // fragment is a PreviewCombineFragment. The router itself is never called. onStatusChanged
        // receives the original, unfolded type. A stored value that is neither null nor a
        // BrowserCallbacks makes the cast throw.
        if (fmHintRouter[type.getCurrentType()] as BrowserCallbacks? != null && fragment is PreviewCombineFragment) {
            fragment.onStatusChanged(path, type)
        }
    }

    /**
     * handleLabelCommand also reaches this method. Without a router the reload is dropped.
     */
    fun resumeLoadData(fragment: Fragment, type: Int) {
        fmHintRouter[type.getCurrentType()]?.let {
            (it as BrowserCallbacks).onResumeLoadData(fragment)
        }
    }

    /**
     * needOpenLimited is forwarded unchanged. false is returned when no router is registered for
     * the folded type.
     */
    fun sideNavigationClicked(fragment: Fragment, type: Int, needOpenLimited: Boolean): Boolean {
        fmHintRouter[type.getCurrentType()]?.let {
            return (it as BrowserCallbacks).onSideNavigationClicked(fragment, needOpenLimited)
        }
        return false
    }

    /**
     * Forwards to permissionSuccess. Nothing happens without a router.
     */
    fun permissionGranted(fragment: Fragment, type: Int) {
        fmHintRouter[type.getCurrentType()]?.let {
            (it as BrowserCallbacks).permissionSuccess(fragment)
        }
    }

    /**
     * false here can mean the router did not consume the back press or that no router exists. The
     * caller cannot tell which.
     */
    fun pressBack(fragment: Fragment, type: Int): Boolean {
        fmHintRouter[type.getCurrentType()]?.let {
            return (it as BrowserCallbacks).pressBack(fragment)
        }
        return false
    }

    /**
     * Unlike the router methods, this tests the raw type, not the folded one, and needs no router.
     * Only types that CategoryHelper places above five million pass the new name and size to
     * onSizeChanged.
     */
    fun renameFile(fragment: Fragment, type: Int, newName: String, size: Long) {
        if (fragment is PreviewCombineFragment && CategoryHelper.isTypeAboveFiveMillion(type)) {
            fragment.onSizeChanged(newName, size)
        }
    }

    /**
     * Accepts a raw type in the four-million range, above five million, or exactly 1006, and only
     * on a preview page. Every other case returns an empty string rather than null.
     */
    fun getRenamedName(fragment: Fragment, type: Int, newName: String, file: FileItem2): String {
        if (fragment is PreviewCombineFragment && (CategoryHelper.isTypeInRangeFourMillion(type) || CategoryHelper.isTypeAboveFiveMillion(type) || (type == 1006))) {
            return fragment.getItemKey(newName, file)
        }
        return ""
    }

    /**
     * Asks the preview page to refresh its list fragment. Compare refreshFragment, which calls
     * onListFragmentRefresh instead.
     */
    fun reloadPreview(fragment: Fragment) {
        if (fragment is PreviewCombineFragment) {
            fragment.refreshListFragment()
        }
    }

    /**
     * A null path is sent as an empty string, so the router never receives null.
     */
    fun setCurrentFilePath(fragment: Fragment, type: Int, currentFilePath: String?) {
        fmHintRouter[type.getCurrentType()]?.let {
            (it as BrowserCallbacks).setCurrentFilePath(fragment, currentFilePath ?: "")
        }
    }

    /**
     * The router receives the original type, not the folded key used to find it. A router shared
     * by a range can therefore still tell types apart.
     */
    fun setHalfScreen(fragment: Fragment, type: Int, isHalfScreen: Boolean) {
        fmHintRouter[type.getCurrentType()]?.let {
            (it as BrowserCallbacks).setIsHalfScreen(fragment, type, isHalfScreen)
        }
    }

    /**
     * No router or type is involved. Only a preview page reacts.
     */
    fun refreshFragment(fragment: Fragment) {
        if (fragment is PreviewCombineFragment) {
            fragment.onListFragmentRefresh()
        }
    }

    // A preview page answers through its list page.
    private fun listPageOf(fragment: Fragment): Any =
        (fragment as? PreviewCombineFragment)?.obtainListFragment() ?: fragment

    /** Null for a page without a selection model. */
    fun getSelectedItems(fragment: Fragment): ArrayList<FileItem2>? {
        // Falls back to the fragment itself when it is not a preview page or when
        // obtainListFragment returns null.
        val page = listPageOf(fragment)
        // A FilePreviewView page passes the lookup to the fragment it wraps. Any other page is
        // tried directly.
        val host = (page as? FilePreviewView)?.fragment ?: page
        // Needs a RecyclerViewHost whose viewModel is a SelectionViewModel. Each step is a safe
        // cast, so a mismatch anywhere gives null rather than an exception.
        return ((host as? RecyclerViewHost)?.viewModel as? SelectionViewModel)?.getSelectedFiles()
    }

    /** The drag went over to the side navigation: the page stops its drag scroll. */
    fun onDragToSideNavigation(fragment: Fragment) {
        // The fragment wrapped by a FilePreviewView is tried first. If it is not an IDragFragment
        // the page itself is tried, and if neither matches nothing happens.
        val page = listPageOf(fragment)
        ((page as? FilePreviewView)?.fragment as? IDragFragment ?: page as? IDragFragment)?.handleDragEnd()
    }

    /** An event with its code and path goes to a preview page as a status change (as notifyPathRefresh). */
    fun dispatchEvent(fragment: Fragment, code: Int, value: String?, type: Int) {
        // Differs from notifyPathRefresh in two ways: the event code, not the type, goes to
        // onStatusChanged, and a null value drops the event. The type only decides whether a
        // router must exist, and a non-null stored value that is not a BrowserCallbacks makes the
        // cast throw.
        if (fmHintRouter[type.getCurrentType()] as BrowserCallbacks? != null && fragment is PreviewCombineFragment && value != null) {
            fragment.onStatusChanged(value, code)
        }
    }

    /** A label command reloads the label page through its router. */
    fun handleLabelCommand(fragment: Fragment, type: Int) {
        // Uses the same routing as resumeLoadData, so a command for a type with no router is
        // dropped.
        resumeLoadData(fragment, type)
    }

    fun getTitle(fragment: Fragment, type: Int): String? {
        // The router's presence gates the result, but the router is neither called nor cast here,
        // so any non-null entry lets the title through.
        fmHintRouter[type.getCurrentType()] ?: return null
        // Also null when the list page is not a FilePreviewView.
        return (listPageOf(fragment) as? FilePreviewView)?.title
    }
}
