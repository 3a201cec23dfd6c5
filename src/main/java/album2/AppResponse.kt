package album2

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * The JSON envelope of every file-service reply: a status code, the payload (a page, a list or
 * nothing) and the status message.
 */
class AppResponse<T>(
    @Expose @SerializedName("code") val code: Int,
    @Expose @SerializedName("data") val data: T?,
    @Expose @SerializedName("message") val message: String
)
