/*
 * Declares a Koin module that binds FileBrowserLauncher to the FileBrowserApi object as a
 * singleton created when Koin starts.
 */
package filebrowser.di

import app.filebrowser.FileBrowserLauncher
import com.oplus.filebrowser.FileBrowserApi
import org.koin.core.module.Module
import org.koin.dsl.module

object FileBrowserModule {
    private val fileBrowserModule = module {
        single<FileBrowserLauncher>(createdAtStart = true) { FileBrowserApi }
    }

    fun getModule(): Module = fileBrowserModule
}
