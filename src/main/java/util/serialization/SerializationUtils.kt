/*
 * Gives a serializer that accepts null, wrapping non-nullable ones and casting already-nullable
 * ones unchanged.
 */
package util.serialization

import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.nullable

@Suppress("UNCHECKED_CAST")
internal fun <T : Any> KSerializer<T>.toNullableSerializer(): KSerializer<T?> = if (!descriptor.isNullable) {
    this.nullable
} else {
    this as KSerializer<T?>
}
