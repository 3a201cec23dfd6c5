package random.compat

import kotlin.random.Random

/**
 * Abstract base class of [Random] implementations that use [java.util.Random] as backend for
 * pseudorandom number generation.
 *
 * Subclasses of this class share the same implementation of all functions except [getRandom],
 * which must be overridden to implement access to an instance of [java.util.Random].
 */
abstract class AbstractJavaRandom internal constructor(): Random() {

    /**
     * Java backend instance to which this [Random] instance delegates its generation functions.
     */
    abstract fun getRandom(): java.util.Random

    override fun nextInt(): Int = getRandom().nextInt()

    override fun nextInt(until: Int) = getRandom().nextInt(until)

    /**
     * Keeps only the top bitCount bits of a 32-bit draw. For example, bitCount 4 gives a value in
     * 0..15 and bitCount 0 gives 0.
     */
    override fun nextBits(bitCount: Int): Int = takeHighBits(getRandom().nextInt(), bitCount)

    override fun nextBoolean(): Boolean = getRandom().nextBoolean()

    /**
     * The array is filled in place, and that same array is returned rather than a copy.
     */
    override fun nextBytes(array: ByteArray): ByteArray {
        getRandom().nextBytes(array)
        return array
    }

    override fun nextDouble() = getRandom().nextDouble()

    override fun nextFloat() = getRandom().nextFloat()

    override fun nextLong() = getRandom().nextLong()
}
