/*
 * Builds a seedling card's key by joining its cardId and cardIndex with "&".
 */
package app.cardwidget.recent

import com.oplus.pantanal.seedling.bean.SeedlingCard

fun SeedlingCard.cardKey(): String {
    return "${this.cardId}&${this.cardIndex}"
}
