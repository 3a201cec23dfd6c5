package chunk

/**
 * Splits a list of query values into chunks small enough for one SQL "IN (...)" (SQLite takes at
 * most 999 bound values in a statement).
 */
object ChunkUtils {
    private const val CHUNK_SIZE = 900

    class Chunk<T>(val items: List<T>)

    @JvmStatic
    fun <T> split(list: List<T>): List<Chunk<T>> = list.chunked(CHUNK_SIZE).map { Chunk(it) }
}
