/*
 * Registers RecycleBinApiImpl with Koin as the eagerly created FileActionProvider singleton.
 */
package di.service

import app.recyclebin.api.RecycleBinApiImpl
import fileaction.FileActionProvider
import org.koin.dsl.module

object ServiceModule {

    val module = module {
        single<FileActionProvider>(createdAtStart = true) { RecycleBinApiImpl }
    }
}
