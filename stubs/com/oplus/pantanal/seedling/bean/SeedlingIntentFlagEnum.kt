// Stands in for the system card host's request kinds (seedling), which can't be had.
package com.oplus.pantanal.seedling.bean

enum class SeedlingIntentFlagEnum(val flag: Int) {
    START(0), END(1)
}
