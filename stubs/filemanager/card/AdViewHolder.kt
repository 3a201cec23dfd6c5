// Stands in for the ad card module's ad row holder (filemanager.card.AdViewHolder), which can't be had:
// it shows the ad view it is given (the stand-in loader gives none).
package filemanager.card

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

class AdViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    fun bindAd(ad: View?) {
        val container = itemView as? ViewGroup ?: return
        container.removeAllViews()
        ad?.let { container.addView(it) }
    }
}
