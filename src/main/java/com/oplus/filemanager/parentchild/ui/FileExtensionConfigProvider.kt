/*
 * Fetches a FileExtensionConfig from Koin on every invocation with the stored qualifier and
 * parameter factory; DocumentExtensionTypeProvider wraps it to turn lookup failures into null.
 */
package com.oplus.filemanager.parentchild.ui

import extension.FileExtensionConfig
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

class FileExtensionConfigProvider(
    private val component: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?
) : () -> FileExtensionConfig {
    override fun invoke(): FileExtensionConfig {
        // Prefers the component's own scope when it has one, else the root scope.
        val scope = (component as? KoinScopeComponent)?.scope
            ?: component.getKoin().scopeRegistry.rootScope
        return scope.get(FileExtensionConfig::class, this.qualifier, this.parameters)
    }
}
