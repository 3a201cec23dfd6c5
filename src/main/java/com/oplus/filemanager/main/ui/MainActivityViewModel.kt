/*
 * Decides whether the OWork entry should appear. checkOWorkVisibility reads the package-install
 * check, the app-availability check and the "owork_function_show" preference off the main thread,
 * stores them in fields and posts their combination to oWorkVisibility. isOWorkAvailable reads
 * those same fields and also requires sdkVersionAdapt, so it returns false until a check has set
 * installOWork. loadOWorkAlreadyShow must run before getOWorkAlreadyShow, which otherwise returns
 * false.
 */
package com.oplus.filemanager.main.ui

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import app.compat.FeatureCompat
import app.filelist.BaseViewModel
import com.velvatra.common.MyApplication
import com.velvatra.common.utils.AndroidVersion
import com.velvatra.common.utils.PackageUtils
import com.velvatra.common.utils.FileManagerAppUtils
import com.velvatra.common.utils.FileManagerLog
import com.velvatra.common.utils.PreferenceUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainActivityViewModel : BaseViewModel() {

    companion object {
        const val TAG = "MainActivityViewModel"
        const val OWORK_PACKAGE_NAME = "com.oplus.owork"

    }

    private var installOWork = false

    private var oWorkAlreadyShow = false

    /**
     * Fixed when the view model is created: true only on an OS passing isOsAtLeast27 that is not a
     * large-screen OS.
     */
    private val sdkVersionAdapt = AndroidVersion.isOsAtLeast27() &&
            !FeatureCompat.isLargeScreenOs()

    /**
     * Starts as true, matching the preference default, until checkOWorkVisibility reads the stored
     * value.
     */
    private var oWorkFunctionShow = true

    val oWorkVisibility = MutableLiveData<Boolean>()

    var canShowOWorkTip = true
    var canShowOWorkEntry = true

    fun getOWorkAlreadyShow(): Boolean {
        FileManagerLog.debugWithTag(TAG, "oWorkAlreadyShow:$oWorkAlreadyShow")
        return oWorkAlreadyShow
    }

    fun isOWorkAvailable(): Boolean {
        FileManagerLog.debugWithTag(TAG, "isInstallOWork:$installOWork," +
                "isSDKVersionAdapt:$sdkVersionAdapt,oWorkFunctionShow:$oWorkFunctionShow")
        return installOWork && sdkVersionAdapt && oWorkFunctionShow
    }

    fun loadOWorkAlreadyShow() {
        oWorkAlreadyShow = PreferenceUtils.getBoolean(key = "owork_alredy_show", defaultValue = false)
    }

    fun checkOWorkVisibility() {
        viewModelScope.launch {
            withContext(Dispatchers.Default) {
                // Both checks must pass; for example, an installed package with isAppAvailable
                // false still gives false.
                installOWork = PackageUtils.isPackageInstalled(MyApplication.getAppContext(), OWORK_PACKAGE_NAME) &&
                        FileManagerAppUtils.isAppAvailable(MyApplication.getAppContext())
                oWorkFunctionShow = PreferenceUtils.getBoolean(key = "owork_function_show", defaultValue = true)
                FileManagerLog.debugWithTag(TAG, "updateOWorkVisibilityParam:$installOWork," +
                        "oWorkFunctionShow:$oWorkFunctionShow")
                withContext(Dispatchers.Main) {
                    // The posted value leaves out sdkVersionAdapt, so observers can get true while
                    // isOWorkAvailable returns false.
                    oWorkVisibility.postValue(installOWork && oWorkFunctionShow)
                }
            }
        }
    }
}
