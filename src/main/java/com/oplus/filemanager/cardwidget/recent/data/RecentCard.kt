/*
 * Holds a card's id, raw size code, name and type, and derives size from the size code: 10 when it
 * equals the four-by-four code, 4 for any other.
 */
package com.oplus.filemanager.cardwidget.recent.data

import androidx.annotation.Keep
import com.oplus.pantanal.seedling.bean.SeedlingCardSizeEnum

@Keep
data class RecentCard(
    var cardId: String,
    var cardSize: Int,
    var name: String = "",
    var type: Int = 1003,
) {
    companion object {
        const val DEFAULT_TYPE = -1
        private const val LARGE_CARD_SIZE = 10
        private const val MIDDLE_CARD_SIZE = 4
    }

    val size
        get() = if (isLargeCard()) LARGE_CARD_SIZE else MIDDLE_CARD_SIZE

    private fun isLargeCard(): Boolean {
        // Any code other than the four-by-four one, zero included, counts as not large.
        return cardSize == SeedlingCardSizeEnum.FourXFour.sizeCode
    }

    override fun toString(): String {
        return "RecentCard(cardId=$cardId, cardSize=$cardSize, name=$name, type=$type)"
    }
}
