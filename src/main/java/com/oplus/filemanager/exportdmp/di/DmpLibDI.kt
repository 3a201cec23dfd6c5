/*
 * Registers a Koin module binding DmpSearchService to the DmpSearchApi object, created eagerly
 * when Koin starts.
 */
package com.oplus.filemanager.exportdmp.di

import androidx.annotation.Keep
import com.oplus.filemanager.exportdmp.DmpSearchApi
import dmpsearch.DmpSearchService
import org.koin.dsl.module

@Keep
class DmpLibDI {

    val dmpLibModule = module {
        single<DmpSearchService>(createdAtStart = true) { DmpSearchApi }
    }
}
