/*
 * Registers a Koin singleton that serves GlobalSearchController from GlobalSearchApiImpl.INSTANCE.
 */
package app.di2

import globalsearch.GlobalSearchApiImpl
import org.koin.dsl.module
import search.GlobalSearchController

object CoreModule {
    val coreModule = module {
        single<GlobalSearchController> { GlobalSearchApiImpl.INSTANCE }
    }
}
