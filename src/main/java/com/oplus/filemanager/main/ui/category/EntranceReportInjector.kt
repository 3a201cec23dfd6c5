package com.oplus.filemanager.main.ui.category

import com.velvatra.common.utils.InjectorUtils
import api.AppStoreApi as EntranceReportApi
import kotlin.reflect.KProperty

/**
 * Resolves a new [EntranceReportApi] from Koin on each read; null when the injection fails.
 */
internal object EntranceReportInjector {

    /**
     * Nothing is cached here, so callers must handle null on every read, not only the first.
     */
    operator fun getValue(
        thisRef: Any?,
        property: KProperty<*>?
    ): EntranceReportApi? = InjectorUtils.injectFactory<EntranceReportApi>()
}
