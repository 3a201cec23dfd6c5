// Stands in for the system card host's card sizes (seedling), which can't be had.
package com.oplus.pantanal.seedling.bean

enum class SeedlingCardSizeEnum(val sizeCode: Int) {
    TwoXTwo(1), TwoXFour(2), FourXFour(3)
}
