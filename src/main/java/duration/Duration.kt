package duration

/**
 * A time span packed in one Long: the value shifted left by one, with the low bit 1 for
 * milliseconds and 0 for nanoseconds (see durationOf).
 */
@JvmInline
value class Duration internal constructor(internal val rawValue: Long)
