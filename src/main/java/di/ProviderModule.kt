package di

import com.oplus.filemanager.FileUriResolver
import org.koin.dsl.module
import provider.FileUriProvider

object ProviderModule {
    val providerModule = module {
        // The FileUriResolver object is bound as the single FileUriProvider instance.
        single<FileUriProvider> { FileUriResolver }
    }
}
