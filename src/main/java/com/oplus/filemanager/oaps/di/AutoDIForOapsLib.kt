/*
 * Registers the OapsAppStoreHelper object with Koin as the AppStoreApi singleton, built eagerly at
 * startup.
 */
package com.oplus.filemanager.oaps.di

import api.AppStoreApi
import appstore.OapsAppStoreHelper
import org.koin.dsl.module

object AutoDIForOapsLib {

    val oapsLibModule = module {
        single<AppStoreApi>(createdAtStart = true) { OapsAppStoreHelper }
    }
}
