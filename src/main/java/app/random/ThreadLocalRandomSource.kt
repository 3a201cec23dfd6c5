/*
 * Supplies random numbers by delegating every overridden call to the calling thread's
 * ThreadLocalRandom, so each thread draws from its own generator without a shared instance.
 */
package app.random

import random.compat.AbstractJavaRandom
import java.util.Random
import java.util.concurrent.ThreadLocalRandom

/**
 * Source of randomness based on [java.util.concurrent.ThreadLocalRandom].
 */
class ThreadLocalRandomSource : AbstractJavaRandom() {
    override fun nextLong(until: Long): Long = ThreadLocalRandom.current().nextLong(until)

    override fun nextLong(from: Long, until: Long): Long = ThreadLocalRandom.current().nextLong(from, until)

    /**
     * The Random returned is the calling thread's own instance, fetched anew on each call.
     */
    override fun getRandom(): Random = ThreadLocalRandom.current()

    override fun nextDouble(until: Double): Double = ThreadLocalRandom.current().nextDouble(until)

    override fun nextInt(from: Int, until: Int): Int = ThreadLocalRandom.current().nextInt(from, until)
}
