package dmpsearch

import android.app.Activity
import android.content.Context
import android.database.Cursor

/**
 * The on-device search (DMP) service as Koin hands it out (DmpLibDI binds DmpSearchApi to it).
 */
interface DmpSearchService {
    fun checkState(activity: Activity)

    fun getCursor(searchKey: String?): Cursor?

    fun buildRewriteQueries(searchKey: String?): Collection<String>

    fun initClient()

    fun isCustomCursor(cursor: Cursor): Boolean

    fun shouldLoadDmp(): Boolean

    fun initDmpSdk(context: Context): Boolean

    /** Whether the service takes only short queries; none is limited unless it says so. */
    fun isSearchLimited(): Boolean = false
}
