/*
 * Implements the app-switch contract with the feature reported as off and the consumer and change
 * callbacks left empty; its only work is that setEnabled, whatever flag it gets, starts DMP SDK
 * initialisation on an IO coroutine.
 */
package com.oplus.filemanager.exportdmp

import android.util.Log
import appswitch.AppSwitchApi
import com.velvatra.common.MyApplication
import com.velvatra.common.utils.Injector
import dmpsearch.DmpSearchService
import java.util.function.Consumer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

object ExportAppSwitchApi : AppSwitchApi {
    override fun isFeatureOn(): Boolean {
        return false
    }

    override fun setConsumer(consumer: Consumer<*>?) {}

    override fun onAppSwitchChanged(z: Boolean) {}

    override fun setEnabled(z: Boolean) {
        Log.i("ExportAppSwitchApi", "initAppSwitchManager $z")
        CoroutineScope(Dispatchers.IO).launch {
            Log.i("ExportAppSwitchApi", "initDmpAndAppSwitch start")
            initDmp()
            Log.i("ExportAppSwitchApi", "initDmpAndAppSwitch end")
        }

    }

    /**
     * Synchronized, so overlapping setEnabled calls initialise the SDK one at a time; if the
     * injector returns no DmpSearchService, nothing runs.
     */
    @Synchronized
    fun initDmp(): Unit {
        Injector.injectFactory<DmpSearchService>()?.initDmpSdk(MyApplication.getAppContext())
    }
}
