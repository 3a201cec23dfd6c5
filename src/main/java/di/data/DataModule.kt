package di.data

import album.AlbumApi
import album.CategoryAlbumApi
import app.lifecycle.ActivityStateListener
import com.oplus.filemanager.category.albumset.CategoryAlbumSetApi
import org.koin.dsl.module

object DataModule {

    val module = module {
        // Built at Koin start, and every lookup returns the one CategoryAlbumApi object.
        single<AlbumApi>(createdAtStart = true) { CategoryAlbumApi }
        // RouterUtil looks the album page up under the object's own type.
        single { CategoryAlbumApi }
        single<ActivityStateListener> { CategoryAlbumSetApi }
    }
}
