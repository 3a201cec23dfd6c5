/*
 * Provides a Koin module binding AppSwitchApi to the ExportAppSwitchApi object, created as soon as
 * Koin starts.
 */
package com.oplus.filemanager.exportdmp.di

import appswitch.AppSwitchApi
import com.oplus.filemanager.exportdmp.ExportAppSwitchApi
import org.koin.dsl.module

object ExportAppSwitchLibDI {
    val exportAppSwitchLibModule = module {
        single<AppSwitchApi>(createdAtStart = true) { ExportAppSwitchApi }
    }
}
