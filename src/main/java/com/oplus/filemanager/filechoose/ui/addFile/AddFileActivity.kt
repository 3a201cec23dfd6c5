/*
 * Hosts a screen whose content is handed to an injected FragmentLauncher: onCreate reads the pick
 * limit from the intent and passes it to launch, along with a marker string, the fragment manager,
 * lifecycle and this activity.
 */
package com.oplus.filemanager.filechoose.ui.addFile

import android.os.Bundle
import com.velvatra.common.StringRes
import com.velvatra.common.base.BaseVMActivity
import com.velvatra.common.utils.InjectorUtils
import fragment.FragmentLauncher
import resources.Layout

class AddFileActivity : BaseVMActivity() {
    /**
     * Nullable: if no launcher is injected, the safe call in onCreate skips launching and only the
     * layout shows.
     */
    private val addFileHandler: FragmentLauncher? = InjectorUtils.injectFactory<FragmentLauncher>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing LIMIT_COUNT extra yields 0.
        val pickupLimitCount = intent.getIntExtra("LIMIT_COUNT",0)
        val activityMark = resources.getString(StringRes.activity_mark)
        addFileHandler?.launch(
            activityMark,
            supportFragmentManager,
            lifecycle,
            this,
            pickupLimitCount,
        )
    }

    override fun initData() {}

    override fun initViewModel() {}

    override fun initViews() {}

    override fun refreshCurrentPage(componentId: String?, methodName: String?) {}

    override fun getLayoutId(): Int {
        return Layout.add_activity
    }
}
