/*
 * Range checks for random bounds, plus bit helpers.
 */
package random.compat

fun rangeErrorMessage(from: Any, until: Any): String {
    return "Random range is empty: [" + from + ", " + until + ")."
}

fun checkRangeDouble(from: Double, until: Double) {
    require(until > from) { rangeErrorMessage(from, until) }
}

fun checkRangeInt(from: Int, until: Int) {
    require(until > from) { rangeErrorMessage(from, until) }
}

fun checkRangeLong(from: Long, until: Long) {
    require(until > from) { rangeErrorMessage(from, until) }
}

fun floorLog2(value: Int): Int {
    // floorLog2(8) is 3; floorLog2(0) is -1.
    return 31 - Integer.numberOfLeadingZeros(value)
}

fun takeHighBits(value: Int, bitCount: Int): Int {
    // Keeps the top bitCount bits: for example, bitCount 4 on 0xF0000000 gives 15. When bitCount
    // is 0 the mask is zero, so the result is 0.
    return value.ushr(32 - bitCount) and (-bitCount).shr(31)
}
