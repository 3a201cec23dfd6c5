package com.oplus.encrypt

import com.velvatra.common.base.BaseVMActivity
import com.velvatra.common.controller.FileEncryptController

/**
 * The controller for devices before Android S, whose safe takes no files from other apps: the
 * connector is answered with no service.
 */
class EncryptControllerR(activity: BaseVMActivity) : FileEncryptController(activity) {
    override fun bindService(listener: FileEncryptController.ServiceConnector) {
        listener.onConnected(null)
    }

    override fun release() {
    }
}
