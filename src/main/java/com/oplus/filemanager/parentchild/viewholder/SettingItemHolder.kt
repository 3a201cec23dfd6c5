package com.oplus.filemanager.parentchild.viewholder

import android.view.View
import androidx.recyclerview.widget.RecyclerView

/** A settings row of the side list; the nested lists' drag callback lets a dragged row drop onto it. */
open class SettingItemHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
