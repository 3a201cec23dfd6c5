/*
 * Builds a MoreItemController bound to the stored Lifecycle whenever it is invoked.
 */
package com.velvatra.fileoperate

import androidx.lifecycle.Lifecycle
import com.velvatra.common.controller.MoreItemController

/**
 * Function0<MoreItemController> 的工厂：用外部传入的 Lifecycle 创建 MoreItemController。
 */
class MoreItemControllerFactory(
    private val lifecycle: Lifecycle,
) : Function0<MoreItemController> {
    /**
     * Each call creates a new instance; nothing is cached.
     */
    override fun invoke(): MoreItemController = MoreItemController(lifecycle)
}
