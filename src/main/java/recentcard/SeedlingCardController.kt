/*
 * Hands a seedling card's lifecycle and data callbacks on, each with a context; only onCardObserve
 * takes the whole list of cards, and onUpdateData also carries the card's new data Bundle.
 */
package recentcard

import android.content.Context
import android.os.Bundle
import com.oplus.pantanal.seedling.bean.SeedlingCard

/** A seedling card's life as its provider hands it on (RecentMiddleCardWidgetProvider). */
interface SeedlingCardController {
    fun onCardCreate(context: Context, card: SeedlingCard)
    fun onCardObserve(context: Context, cards: MutableList<SeedlingCard>)
    fun onDestroy(context: Context, card: SeedlingCard)
    fun onHide(context: Context, card: SeedlingCard)
    fun onShow(context: Context, card: SeedlingCard)
    fun onSubscribed(context: Context, card: SeedlingCard)
    fun onUnsubscribed(context: Context, card: SeedlingCard)
    fun onUpdateData(context: Context, card: SeedlingCard, data: Bundle)
}
