/*
 * Pages a Room query by row offset, running each load on the database's query executor. The first
 * load registers a weak invalidation observer, then counts the rows and reads the first page
 * together in one transaction. Later loads reuse that count and fetch only their page. The SQL for
 * both the count and the page wraps the original query's SQL and copies its bound arguments.
 */
package roompaging

import android.database.Cursor
import androidx.paging.PagingSource
import androidx.paging.PagingState
import androidx.room.InvalidationTracker
import androidx.room.RoomDatabase
import androidx.room.RoomSQLiteQuery
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.withContext
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

/**
 * A PagingSource over a Room query ([sourceQuery] with its arguments bound), read page by page with
 * LIMIT/OFFSET, as room-paging's LimitOffsetPagingSource does (room-paging is not served for the
 * room-runtime in use). Keys are row offsets; a write to one of [tables] invalidates the source.
 * Subclasses turn a page's cursor into items.
 */
abstract class FileQueryPagingSource<Value : Any>(
    private val sourceQuery: RoomSQLiteQuery,
    private val db: RoomDatabase,
    vararg tables: String
) : PagingSource<Int, Value>() {

    /**
     * The value -1 means the rows are not counted yet. The first load replaces it with the
     * COUNT(*) result, and later loads keep that number until the source is invalidated.
     */
    private val itemCount = AtomicInteger(INITIAL_ITEM_COUNT)
    private val registered = AtomicBoolean(false)
    private val observer = object : InvalidationTracker.Observer(arrayOf(*tables)) {
        override fun onInvalidated(tables: Set<String>) {
            invalidate()
        }
    }

    init {
        // Once the source is invalidated, the observer is removed, so the tracker stops calling a
        // source that is no longer used.
        registerInvalidatedCallback { db.invalidationTracker.removeObserver(observer) }
    }

    override val jumpingSupported: Boolean
        get() = true

    override suspend fun load(params: LoadParams<Int>): LoadResult<Int, Value> =
        withContext(db.queryExecutor.asCoroutineDispatcher()) {
            // compareAndSet makes sure the observer is added only once, even when two loads start
            // at the same time.
            if (registered.compareAndSet(false, true)) {
                db.invalidationTracker.addWeakObserver(observer)
            }
            // Syncs the table versions before reading, so a write that has already happened
            // reaches the observer and this load returns Invalid.
            db.invalidationTracker.refreshVersionsSync()
            val result = if (itemCount.get() == INITIAL_ITEM_COUNT) {
                // The count and the first page are read in one transaction, so the page agrees
                // with the count it is measured against.
                db.runInTransaction<LoadResult<Int, Value>> {
                    itemCount.set(queryItemCount())
                    loadPage(params, itemCount.get())
                }
            } else {
                loadPage(params, itemCount.get())
            }
            if (invalid) LoadResult.Invalid() else result
        }

    private fun queryItemCount(): Int {
        val countQuery = RoomSQLiteQuery.acquire("SELECT COUNT(*) FROM ( ${sourceQuery.sql} )", sourceQuery.argCount)
        countQuery.copyArgumentsFrom(sourceQuery)
        val cursor = db.query(countQuery)
        try {
            return if (cursor.moveToFirst()) cursor.getInt(0) else 0
        } finally {
            cursor.close()
            countQuery.release()
        }
    }

    private fun loadPage(params: LoadParams<Int>, count: Int): LoadResult<Int, Value> {
        val key = params.key ?: 0
        // A prepend near the start shrinks the page so it does not overlap the loaded rows: key 10
        // with loadSize 30 gives limit 10 and offset 0, which loads rows 0 to 9.
        val limit = when {
            params is LoadParams.Prepend && key < params.loadSize -> key
            else -> params.loadSize
        }
        val offset = when (params) {
            is LoadParams.Prepend -> if (key < params.loadSize) 0 else key - params.loadSize
            is LoadParams.Append -> key
            is LoadParams.Refresh -> if (key >= count) maxOf(0, count - params.loadSize) else key
        }
        val pageQuery = RoomSQLiteQuery.acquire(
            "SELECT * FROM ( ${sourceQuery.sql} ) LIMIT $limit OFFSET $offset", sourceQuery.argCount
        )
        pageQuery.copyArgumentsFrom(sourceQuery)
        val cursor = db.query(pageQuery)
        val data = try {
            convertRows(cursor)
        } finally {
            cursor.close()
            pageQuery.release()
        }
        val next = offset + data.size
        // nextKey is null after a short page or at the count: with offset 70 and 30 rows, next is
        // 100, which gives no nextKey and itemsAfter 0.
        return LoadResult.Page(
            data = data,
            prevKey = if (data.isEmpty() || offset <= 0) null else offset,
            nextKey = if (data.isEmpty() || data.size < limit || next >= count) null else next,
            itemsBefore = offset,
            itemsAfter = maxOf(0, count - next)
        )
    }

    /**
     * Centres the reload on the anchor: an anchor of 50 with initialLoadSize 30 gives key 35.
     */
    override fun getRefreshKey(state: PagingState<Int, Value>): Int? =
        state.anchorPosition?.let { maxOf(0, it - state.config.initialLoadSize / 2) }

    /** Reads every row of [cursor] (one page) into items. */
    protected abstract fun convertRows(cursor: Cursor): List<Value>

    private companion object {
        const val INITIAL_ITEM_COUNT = -1
    }
}
