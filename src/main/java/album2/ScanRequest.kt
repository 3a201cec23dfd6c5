package album2

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * One page of a category scan: the beans, the total before paging, the page index and the
 * number of beans on this page.
 */
class ScanRequest(
    @Expose @SerializedName("items") val items: List<*>,
    @Expose @SerializedName("total") val total: Int,
    @Expose @SerializedName("page") val page: Int,
    @Expose @SerializedName("pageSize") val pageSize: Int
)
