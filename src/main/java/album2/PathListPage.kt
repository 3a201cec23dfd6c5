package album2

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * One page of a folder's entries: the beans, the total before paging, the page index and the
 * folder listed.
 */
class PathListPage(
    @Expose @SerializedName("items") val items: List<*>,
    @Expose @SerializedName("total") val total: Int,
    @Expose @SerializedName("page") val page: Int,
    @Expose @SerializedName("path") val path: String?
)
