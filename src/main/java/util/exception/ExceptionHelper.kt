/*
 * Base class whose open defaults attach a suppressed exception via reflection and create a
 * DefaultRandom; subclasses may override either.
 */
package util.exception

import java.lang.reflect.Method
import kotlin.random.Random
import random.compat.DefaultRandom

abstract class ExceptionHelper {

    // see [Throwable.addSuppressed]
    open fun addSuppressedSafely(cause: Throwable, exception: Throwable) {
        // If the lookup found no method, the safe call does nothing and the exception is not
        // attached.
        SuppressedMethods.addSuppressedMethod?.invoke(cause, exception)
    }

    /**
     * Creates the default [Random] implementation.
     */
    open fun createRandom(): Random {
        return DefaultRandom()
    }

    object SuppressedMethods {
        @JvmField
        val addSuppressedMethod: Method? = Throwable::class.java.methods.find {
            it.name == "addSuppressed" && it.parameterTypes.single() == Throwable::class.java
        }

        @JvmField
        val getSuppressedMethod: Method? = Throwable::class.java.methods.find {
            // Matched by name alone; the first public method with that name is used.
            it.name == "getSuppressed"
        }

    }
}
