package com.oplus.filemanager.parentchild.viewholder

import android.content.Context
import android.view.View
import androidx.activity.ComponentActivity
import androidx.recyclerview.widget.RecyclerView

/**
 * A side list row the user may rename and drag in edit mode (the side category adapter's layout
 * type 11); the nested lists' drag callback lets a dragged row drop onto it.
 */
open class EditableItemHolder(
    val context: Context,
    val activity: ComponentActivity,
    itemView: View
) : RecyclerView.ViewHolder(itemView)
