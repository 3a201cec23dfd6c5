/*
 * Turns a given coroutine context into a scope whose close() cancels that context, so the scope
 * works with use blocks.
 */
package app.labelcard

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import java.io.Closeable
import kotlin.coroutines.CoroutineContext

class CardCoroutineScope(context: CoroutineContext) : Closeable, CoroutineScope {
    override val coroutineContext: CoroutineContext = context

    override fun close() = coroutineContext.cancel()
}
