package di.data

import album.AlbumApi
import album.CategoryAlbumApi
import org.koin.dsl.module

object DataModule {

    val module = module {
        // Built at Koin start, and every lookup returns the one CategoryAlbumApi object.
        single<AlbumApi>(createdAtStart = true) { CategoryAlbumApi }
    }
}
