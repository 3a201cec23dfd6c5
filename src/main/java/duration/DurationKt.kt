/*
 * Builds Duration values from one raw Long whose lowest bit tells the unit, 0 for nanoseconds and
 * 1 for milliseconds, with the value shifted left above it. Values within ±MAX_NANOS stay in
 * nanoseconds; larger ones move to milliseconds, clamped to ±MAX_MILLIS.
 */
package duration

import kotlin.time.DurationUnit

private const val NANOS_IN_MILLIS = 1_000_000
private const val MAX_NANOS = 4611686018426999999L
private const val MAX_MILLIS = 4611686018427387903L
private const val MAX_NANOS_IN_MILLIS = 4611686018426L

/**
 * For example 5 ms gives raw (5 shl 1) + 1 = 11, while durationOfNanos(5) gives 10.
 */
internal fun durationOfMillis(normalMillis: Long): Duration = Duration((normalMillis shl 1) + 1)

internal fun durationOfNanos(normalNanos: Long): Duration = Duration(normalNanos shl 1)

// The lowest bit of the raw value holds the unit discriminator.
internal fun durationOf(normalValue: Long, unitDiscriminator: Int): Duration =
    Duration((normalValue shl 1) + unitDiscriminator)

internal fun durationOfNanosNormalized(nanos: Long): Duration =
    if (nanos in -MAX_NANOS..MAX_NANOS) durationOfNanos(nanos)
    else durationOfMillis(nanosToMillis(nanos))

internal fun nanosToMillis(nanos: Long): Long =
    nanos / NANOS_IN_MILLIS

internal fun millis_to_nanos(millis: Long): Long =
    millis * NANOS_IN_MILLIS

/**
 * MAX_NANOS_IN_MILLIS times 1_000_000 is below MAX_NANOS, so in-range millis become nanos without
 * overflow; 3 ms becomes raw 6_000_000.
 */
internal fun durationOfMillisNormalized(millis: Long): Duration =
    if (millis in -MAX_NANOS_IN_MILLIS..MAX_NANOS_IN_MILLIS) durationOfNanos(millis_to_nanos(millis))
    else durationOfMillis(millis.coerceIn(-MAX_MILLIS, MAX_MILLIS))

fun Long.toDuration(unit: DurationUnit): Duration {
    // convert truncates, so maxInUnit is the largest whole count of the unit within MAX_NANOS;
    // beyond it, convert to milliseconds saturates at Long bounds before clamping.
    val maxInUnit = convertDurationUnitOverflow(MAX_NANOS, DurationUnit.NANOSECONDS, unit)
    if (this in -maxInUnit..maxInUnit) {
        return durationOfNanos(convertDurationUnitOverflow(this, unit, DurationUnit.NANOSECONDS))
    }
    return durationOfMillis(
        convertDurationUnit(this, unit, DurationUnit.MILLISECONDS).coerceIn(-MAX_MILLIS, MAX_MILLIS)
    )
}
