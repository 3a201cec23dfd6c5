package com.oplus.encrypt

import com.velvatra.common.base.BaseVMActivity
import com.velvatra.common.controller.FileEncryptController

/**
 * A screen from which the selected files can be moved into the private safe: it holds the
 * controller that binds the safe's encryption service (released with the screen).
 */
abstract class EncryptActivity : BaseVMActivity() {
    private var fileEncryptController: FileEncryptController? = null

    fun getFileEncryptController(): FileEncryptController? {
        if (fileEncryptController == null && !isFinishing && !isDestroyed) {
            fileEncryptController = FileEncryptControllerFactory.createController(this)
        }
        return fileEncryptController
    }
}
