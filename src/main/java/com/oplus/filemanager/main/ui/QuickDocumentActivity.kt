/*
 * Acts as a trampoline: it shows nothing itself, and in onResume it forwards to another screen,
 * records a launch statistic tagged with the destination, and finishes. On screens that
 * WindowUtils.isPadScreen accepts, it starts a main activity with a flag asking it to open the
 * document view. Otherwise it hands off to an injected DocumentCategoryHandler.
 */
package com.oplus.filemanager.main.ui

import android.content.Intent
import android.os.Bundle
import document.DocumentCategoryHandler
import com.velvatra.common.StringRes
import com.velvatra.common.base.BaseVMActivity
import com.velvatra.common.utils.InjectorUtils
import com.velvatra.common.utils.LogUtils
import com.velvatra.common.utils.StatisticsUtils
import com.velvatra.common.utils.StorageUtils
import com.velvatra.common.utils.WindowUtils
import resources2.LayoutResources

class QuickDocumentActivity : BaseVMActivity() {

    companion object {
        private const val TAG = "QuickDocumentActivity"
    }

    override fun getLayoutId(): Int {
        return LayoutResources.quick_document_activity
    }

    override fun initViews() {
    }

    override fun initData() {
    }

    override fun refreshCurrentPage(
        listItemLongClickIdentify: String?,
        listItemLongClickSelectIdentify: String?
    ) {
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        LogUtils.debugWithTag(TAG, "onCreate")
    }

    override fun onResume() {
        super.onResume()
        LogUtils.debugWithTag(TAG, "onResume")
        // Routing runs in onResume, not onCreate. Both branches call finish, so this activity does
        // not stay on the back stack after forwarding.
        if (WindowUtils.isPadScreen(this)) {
            LogUtils.debugWithTag(TAG, "Tablet or Foldable && !isScreenFold")
            val intent = Intent()
            intent.putExtra("is_open_parent_document_activity", true)
            // StorageUtils.isDeviceSupported chooses between ExportMainActivity and MainActivity,
            // and both get the same extra.
            if (StorageUtils.isDeviceSupported()) {
                intent.setClass(this, ExportMainActivity::class.java)
            } else {
                intent.setClass(this, MainActivity::class.java)
            }
            startActivity(intent)
            notifySpeechAssist("main")
            finish()
        } else {
            LogUtils.debugWithTag(TAG, "SmallScreenPhone")
            val mDocumentCategoryHandler = InjectorUtils.injectFactory<DocumentCategoryHandler>()
            // If injection yields null, nothing is opened, but the statistic is still sent and the
            // activity still finishes.
            mDocumentCategoryHandler?.openDocumentActivity(
                this,
                getString(StringRes.string_documents)
            )
            notifySpeechAssist("category_doc")
            finish()
        }
    }

    override fun initViewModel() {
    }

    /**
     * Passes a fixed package name, an empty string and the source tag to
     * StatisticsUtils.statisticsEntryLaunch.
     */
    fun notifySpeechAssist(source: String) {
        StatisticsUtils.statisticsEntryLaunch(
            this,
            "com.heytap.speechassist",
            "",
            source
        )
    }
}
