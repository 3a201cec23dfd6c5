/*
 * Builds an ArrayMap presized to the pair count; a repeated key keeps the last pair's value.
 */
package maps

import androidx.collection.ArrayMap

object PairMaps {
    fun <K, V> toArrayMap(vararg pairs: Pair<K, V>): ArrayMap<K, V> {
        val map: ArrayMap<K, V> = ArrayMap(pairs.size)

        for (pair in pairs) {
            map[pair.first] = pair.second
        }

        return map
    }
}
