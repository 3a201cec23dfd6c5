/*
 * Provides a Koin module that binds CategoryDfmService to the CategoryDFMApi object, created
 * eagerly when Koin starts.
 */
package app.di4

import dfm.CategoryDfmService
import com.oplus.filemanager.categorydfm.CategoryDFMApi
import org.koin.core.module.Module
import org.koin.dsl.module

object DfmKoinModule {

    private val module:Module = module{
        single<CategoryDfmService>(createdAtStart = true) {
            CategoryDFMApi
        }
    }

    fun getModule():Module = module
}
