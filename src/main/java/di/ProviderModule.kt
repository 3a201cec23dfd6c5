package di

import com.oplus.filemanager.FileUriResolver
import org.koin.dsl.module
import yf.FileProvider

object ProviderModule {
    val providerModule = module {
        // The FileUriResolver object is bound as the single FileProvider instance.
        single<FileProvider> { FileUriResolver }
    }
}
