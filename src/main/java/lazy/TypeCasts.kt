/*
 * Casts obj to the receiver class, throwing ClassCastException unless isInstance holds, so null
 * always fails.
 */
@file:JvmName("TypeCasts")

package lazy

import kotlin.reflect.KClass

fun <T : Any> KClass<T>.cast(obj: Any?): T {
    if (!isInstance(obj)) {
        throw ClassCastException("Value cannot be cast to " + qualifiedName)
    }

    @Suppress("UNCHECKED_CAST")
    return obj as T
}
