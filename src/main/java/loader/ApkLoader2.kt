package loader

import android.content.Context
import android.database.Cursor
import android.net.Uri
import app.filelist.ContentLoader
import app.filelist.ContentLoader2
import app.filelist.FileItem
import app.filelist.FileItem2
import app.filelist.PathLoadResult
import com.velvatra.common.utils.LogUtils

/**
 * The base of the category lists' MediaStore loaders: queries [getUri] (then each of [getUris])
 * with the subclass's projection, selection and order, turns each row into an item through
 * [createFromCursor], lets the subclass sort or trim the list in [preHandleResultBackground], and
 * hands on a [PathLoadResult]: the list, and the items by their [getItemKey]. A change in any of
 * the queried tables reloads it.
 */
abstract class ApkLoader2<T : FileItem2>(context: Context) : ContentLoader2(context) {

    private var loaderUri: Uri? = null
    private var contentObserver: ContentLoader.MediaContentObserver? = null
    private var result: PathLoadResult? = null

    /** The order the next query asks for; subclasses refresh it from [getSortOrder]. */
    @get:JvmName("currentSortOrder")
    @set:JvmName("updateSortOrder")
    protected var sortOrder: String? = null

    abstract fun getUri(): Uri?

    /** Further tables queried (and watched) after [getUri]; null for none. */
    open fun getUris(): Array<Uri>? = null

    abstract fun getProjection(): Array<String>?

    abstract fun getSelection(): String?

    open fun getSelectionArgs(): Array<String>? = null

    open fun getSortOrder(): String? = sortOrder

    /** The item of the cursor's current row, or null to leave the row out. */
    abstract fun createFromCursor(cursor: Cursor, uri: Uri?): T?

    /** The key an item is found under in the result's map; null leaves it out of the map. */
    open fun getItemKey(item: T): Int? = null

    /** Runs on the loading thread once all rows are read: sorts or trims the list. */
    open fun preHandleResultBackground(list: List<T>): List<T>? = list

    /** Runs on the loading thread before the query. */
    open fun prepareLoad() {}

    /** Runs on the main thread after a result was handed on. */
    open fun onLoadFinish() {}

    fun setUri(uri: Uri?) {
        loaderUri = uri
    }

    fun getLoaderUri(): Uri? = loaderUri

    /** Starts watching the queried tables; called once the subclass has its uri. */
    fun initialize() {
        val uris = listOfNotNull(getUri()) + (getUris()?.toList() ?: emptyList())
        if (uris.isEmpty() || contentObserver != null) return
        val observer = MediaContentObserver()
        contentObserver = observer
        for (uri in uris) {
            try {
                context.contentResolver.registerContentObserver(uri, true, observer)
            } catch (e: Exception) {
                LogUtils.warnWithTag(TAG, "registerContentObserver failed: ${e.message}")
            }
        }
    }

    override fun loadInBackground(): PathLoadResult {
        prepareLoad()
        val items = ArrayList<T>()
        val uris = listOfNotNull(getUri()) + (getUris()?.toList() ?: emptyList())
        sortOrder = getSortOrder()
        for (uri in uris) {
            if (isLoadInBackgroundCanceled) break
            try {
                context.contentResolver.query(uri, getProjection(), getSelection(), getSelectionArgs(), sortOrder)
                    ?.use { cursor ->
                        while (cursor.moveToNext() && !isLoadInBackgroundCanceled) {
                            createFromCursor(cursor, uri)?.let { items.add(it) }
                        }
                    }
            } catch (e: Exception) {
                LogUtils.errorWithTag(TAG, "query $uri failed: ${e.message}")
            }
        }
        val list = preHandleResultBackground(items) ?: items
        val map = HashMap<Any, FileItem>()
        for (item in list) {
            getItemKey(item)?.let { map[it] = item }
        }
        return PathLoadResult(list, map)
    }

    override fun onStartLoading() {
        result?.let { super.deliverResult(it) }
        if (takeContentChanged() || result == null) {
            forceLoad()
        }
    }

    override fun onStopLoading() {
        cancelLoad()
    }

    override fun onReset() {
        super.onReset()
        onStopLoading()
        result = null
        contentObserver?.let {
            try {
                context.contentResolver.unregisterContentObserver(it)
            } catch (e: Exception) {
                LogUtils.warnWithTag(TAG, "unregisterContentObserver failed: ${e.message}")
            }
        }
        contentObserver = null
    }

    override fun deliverResult(data: Any?) {
        if (mReset) return
        result = data as PathLoadResult?
        if (mStarted) {
            super.deliverResult(data)
            onLoadFinish()
        }
    }

    companion object {
        private const val TAG = "ApkLoader2"
    }
}
