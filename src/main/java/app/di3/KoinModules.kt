/*
 * Defines a Koin module that binds CategoryProvider to SuperAppApi and creates it eagerly at
 * start.
 */
package app.di3

import category.CategoryProvider
import com.velvatra.superapp.ui.superapp.SuperAppApi
import org.koin.dsl.module

object KoinModules {

    val module = module {
        single<CategoryProvider>(createdAtStart = true) { SuperAppApi }
    }
}
