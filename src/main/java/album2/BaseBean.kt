package album2

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * Base of the beans the file service sends as JSON; each carries an optional id.
 */
open class BaseBean @JvmOverloads constructor(
    @Expose @SerializedName("id") var id: String? = null
)
