// Stands in for the system card host's card record (seedling), which can't be had.
package com.oplus.pantanal.seedling.bean

data class SeedlingCard(
    val cardId: Int,
    val cardIndex: Int,
    val size: SeedlingCardSizeEnum = SeedlingCardSizeEnum.TwoXFour
) {
    val seedlingCardId: String get() = "$cardId&$cardIndex"
}
