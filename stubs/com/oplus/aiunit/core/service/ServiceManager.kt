// Stand-in for the AI unit SDK's service manager (outside code, not served by a registry). The AI
// unit service is not on this device: nothing is bound, and every query and invocation answers
// that the service is unavailable.
package com.oplus.aiunit.core.service

import aiunitsupport.AbstractDecompressor
import aiunitsupport.DragDataInfo
import android.content.Context
import com.oplus.aiunit.core.callback.IUnitUpdateCallback
import rensalia.AiResultInfo
import rensalia.AiTaskParam

internal class ServiceManager : IServiceManager {
    override fun initialize(context: Context, info: DragDataInfo) {
    }

    override fun invokeUnit(
        request: AiTaskParam,
        rensaLiaName: String,
        stateMonitor: AbstractDecompressor,
        callback: IUnitUpdateCallback
    ): Int = SERVICE_UNAVAILABLE

    override fun queryServiceState(pkgName: String, serviceName: String): Int = SERVICE_UNAVAILABLE

    override fun invokeService(aiServiceInfo: AiResultInfo?, uniqueId: String): Int = SERVICE_UNAVAILABLE

    private companion object {
        const val SERVICE_UNAVAILABLE = -1
    }
}
