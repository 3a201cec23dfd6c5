/*
 * Starts Koin when the application attaches its base context, registering the application itself
 * as the Context and then every module from AppModules.
 */
package com.oplus.filemanager

import android.content.Context
import org.koin.android.ext.koin.androidContext
import org.koin.android.ext.koin.androidLogger
import org.koin.core.context.startKoin
import org.koin.core.logger.Level
import org.koin.dsl.module

class FileManagerApplication : MainApplication() {

    override fun attachBaseContext(base: Context?) {
        // This runs before super, so the Koin definitions already exist when the base class's
        // attach step runs.
        initKoin()
        super.attachBaseContext(base)
    }

    fun initKoin() {
        startKoin {
            androidLogger(level = Level.INFO)
            androidContext(this@FileManagerApplication)
            
            modules(
                module {
                    single<Context> { this@FileManagerApplication }
                }
            )
            
            modules(AppModules.modules())
        }
    }
}
