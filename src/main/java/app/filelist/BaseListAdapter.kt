/*
 * Adapter base that stores a current position and calls the subclass hook onPositionChanged every
 * time that position is assigned.
 */
package app.filelist

import android.content.Context
import androidx.recyclerview.widget.COUIRecyclerView

abstract class BaseListAdapter(val mContext: Context) :
    COUIRecyclerView.b_2(mContext) {
    private var mPosition: Int = 0

    var position: Int
        get() {
            return mPosition
        }
        set(position) {
            mPosition = position
            onPositionChanged()
        }

    abstract fun onPositionChanged()
}
