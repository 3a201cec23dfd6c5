package transform

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions

/**
 * The default request options the Glide modules set on the builder: each request starts from a
 * fresh, plain [RequestOptions].
 */
class GlideBuilderSetting : Glide.RequestOptionsFactory {
    override fun build(): RequestOptions = RequestOptions()
}
