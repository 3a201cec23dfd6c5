package com.oplus.filemanager.main.ui.category

import com.velvatra.common.utils.InjectorUtils
import dfm.CategoryDfmService
import kotlin.reflect.KProperty

/**
 * Resolves a new [CategoryDfmService] from Koin on each read; null when the injection fails.
 */
internal object StartDfmInjector {

    /**
     * thisRef and property are unused, so any class can delegate a property to this object.
     */
    operator fun getValue(
        thisRef: Any?,
        property: KProperty<*>?
    ): CategoryDfmService? = InjectorUtils.injectFactory<CategoryDfmService>()
}
