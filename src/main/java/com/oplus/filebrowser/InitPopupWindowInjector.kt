/*
 * Resolves a FileTransferHandler from Koin on each call, using the component's own scope when it
 * is a KoinScopeComponent and the root scope otherwise, passing qualifier and parameters straight
 * through.
 */
package com.oplus.filebrowser

import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier
import file.transfer.FileTransferHandler

internal class InitPopupWindowInjector(
    private val inject: KoinComponent, private val qualifier: Qualifier?,
    private val parameters: ParametersDefinition?
) : Function0<FileTransferHandler> {
    override fun invoke(): FileTransferHandler {
        val scope = if (inject is KoinScopeComponent) inject.scope else inject.getKoin().scopeRegistry.rootScope
        return scope.get(qualifier, parameters)
    }
}
