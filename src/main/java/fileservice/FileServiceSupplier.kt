/*
 * A Supplier of a BaseResult whose get delegates to supply. cancel reaches onCancel only when the
 * instance was built cancellable, which cancelUniqueRequest checks first.
 */
package fileservice

import java.util.function.Supplier
import operate.BaseResult

abstract class FileServiceSupplier(private val name: String, private val cancellable: Boolean) : Supplier<BaseResult> {

    override fun get(): BaseResult {
        return supply()
    }

    fun isCancellable(): Boolean {
        return cancellable
    }

    fun cancel(mayInterruptIfRunning: Boolean) {
        if (cancellable) {
            onCancel(mayInterruptIfRunning)
        }
    }

    abstract fun supply(): BaseResult

    abstract fun onCancel(mayInterruptIfRunning: Boolean)
}
