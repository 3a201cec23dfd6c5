package com.oplus.filemanager.main.ui.category

import com.velvatra.common.utils.InjectorUtils
import kotlin.reflect.KProperty
import app.activity.ActivityCallbacks as OnMenuItemSelectedListener

/**
 * Resolves a new [OnMenuItemSelectedListener] from Koin on each read; null when the injection fails.
 */
internal object OnMenuItemSelectedInjector {

    /**
     * Each read of a delegated property calls the injector again, so keep the result in a local to
     * reuse one instance.
     */
    operator fun getValue(
        thisRef: Any?,
        property: KProperty<*>?
    ): OnMenuItemSelectedListener? = InjectorUtils.injectFactory<OnMenuItemSelectedListener>()
}
