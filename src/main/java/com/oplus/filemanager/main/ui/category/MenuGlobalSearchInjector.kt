package com.oplus.filemanager.main.ui.category

import com.velvatra.common.utils.InjectorUtils
import kotlin.reflect.KProperty
import search.GlobalSearchController

/**
 * Resolves a new [GlobalSearchController] from Koin on each read; null when the injection fails.
 */
internal object MenuGlobalSearchInjector {

    /**
     * thisRef and property are ignored, so any class can delegate a property to this object.
     */
    operator fun getValue(
        thisRef: Any?,
        property: KProperty<*>?
    ): GlobalSearchController? = InjectorUtils.injectFactory<GlobalSearchController>()
}
