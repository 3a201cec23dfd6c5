/*
 * Gives each thread its own java.util.Random, created on that thread's first call through a
 * ThreadLocal, so threads do not share a generator.
 */
package random.compat

import java.util.Random

class DefaultRandom() : AbstractJavaRandom() {


    private val randomHolder: RandomThreadLocal = RandomThreadLocal()

    override fun getRandom(): Random {
        return randomHolder.get()
    }

    private class RandomThreadLocal() : ThreadLocal<Random>() {
        public override fun initialValue(): Random {
            return Random()
        }
    }
}
