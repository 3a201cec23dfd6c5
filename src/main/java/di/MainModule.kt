/*
 * Declares a Koin module that binds the MainApi object as the single ActivityCallbacks instance.
 */
package di

import com.oplus.filemanager.MainApi
import org.koin.dsl.module
import app.activity.ActivityCallbacks

object MainModule {
    val mainModule = module {
        single<ActivityCallbacks> { MainApi }
    }
}
