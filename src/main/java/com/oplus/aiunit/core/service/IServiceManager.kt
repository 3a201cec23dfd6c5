/*
 * Declares the contract for a service manager that initializes with a context and DragDataInfo,
 * invokes units and services, and queries service state, each returning an Int. The companion
 * exposes one shared ServiceManager behind the interface.
 */
package com.oplus.aiunit.core.service

import android.content.Context
import android.os.RemoteException

import rensalia.AiResultInfo
import rensalia.AiTaskParam

import com.oplus.aiunit.core.callback.IUnitUpdateCallback

import aiunitsupport.AbstractDecompressor
import aiunitsupport.DragDataInfo

import kotlin.LazyThreadSafetyMode

interface IServiceManager {
    fun initialize(
        context: Context,
        info: DragDataInfo
    )

    @Throws(RemoteException::class)
    fun invokeUnit(
        request: AiTaskParam,
        rensaLiaName: String,
        stateMonitor: AbstractDecompressor,
        callback: IUnitUpdateCallback
    ): Int

    @Throws(RemoteException::class)
    fun queryServiceState(
        pkgName: String,
        serviceName: String
    ): Int

    @Throws(RemoteException::class)
    fun invokeService(
        aiServiceInfo: AiResultInfo?,
        uniqueId: String
    ): Int

    /**
     * Companion object holding a lazily created instance of IServiceManager.
     */
    companion object {
        /**
         * SYNCHRONIZED mode runs the initializer at most once, even when several threads read
         * instance at the same time, and every caller then gets that same ServiceManager.
         */
        val instance: IServiceManager by lazy(
            LazyThreadSafetyMode.SYNCHRONIZED
        ) {
            ServiceManager()
        }
    }
}
