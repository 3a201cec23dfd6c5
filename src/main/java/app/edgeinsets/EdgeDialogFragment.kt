/*
 * Open bottom sheet dialog fragment that, once the base class has built its view, logs the event
 * and keeps a reference to that root view.
 */
package app.edgeinsets

import android.os.Bundle
import android.view.View
import com.coui.appcompat.panel.COUIBottomSheetDialogFragment
import com.velvatra.common.utils.FileManagerLog

/**
 * @Description dialog fragment that is edge to edge
 */
open class EdgeDialogFragment: COUIBottomSheetDialogFragment() {

    /**
     * Holds the root view passed to onViewCreated; null until then.
     */
    private var contentView: View? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The base class runs first, so the view is fully set up before it is logged and stored.
        super.onViewCreated(view, savedInstanceState)
        FileManagerLog.debugWithTag("EdgeDialogFragment","onViewCreated")
        contentView = view
    }


}
