/*
 * Koin module body that registers TransferHandlerHolder as the single FileTransferHandler, created
 * eagerly when the module starts.
 */
package com.oplus.fileservice.di

import holder.TransferHandlerHolder
import org.koin.core.module.Module
import file.transfer.FileTransferHandler

object AutoDIForFileService {
    val AutoDIForFileServiceModule : Module.() -> Unit = {
        single<FileTransferHandler>(createdAtStart = true) { TransferHandlerHolder }
    }
}
