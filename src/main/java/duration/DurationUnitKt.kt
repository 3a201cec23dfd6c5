/*
 * Converts amounts between kotlin.time DurationUnit values through
 * java.util.concurrent.TimeUnit.convert.
 */
package duration

import kotlin.time.DurationUnit
import kotlin.time.toTimeUnit

/**
 * ratio is 0 when the target is coarser, so the value is divided instead: 1500.0 MILLISECONDS to
 * SECONDS divides by 1000, giving 1.5.
 */
internal fun convertDurationUnit(value: Double, sourceUnit: DurationUnit, targetUnit: DurationUnit): Double =
    targetUnit.toTimeUnit().convert(1, sourceUnit.toTimeUnit()).let { ratio ->
        if (ratio > 0) value * ratio
        else value / sourceUnit.toTimeUnit().convert(1, targetUnit.toTimeUnit())
    }

/**
 * Truncates when the target is coarser and saturates at Long bounds on overflow.
 */
internal fun convertDurationUnit(value: Long, sourceUnit: DurationUnit, targetUnit: DurationUnit): Long =
    targetUnit.toTimeUnit().convert(value, sourceUnit.toTimeUnit())

internal fun convertDurationUnitOverflow(value: Long, sourceUnit: DurationUnit, targetUnit: DurationUnit): Long =
    targetUnit.toTimeUnit().convert(value, sourceUnit.toTimeUnit())
