package androidx.recyclerview.widget

import android.content.Context

/**
 * The grid layout of the file lists: spanCount columns, one column showing the list layout.
 */
open class FileGridLayoutManager(context: Context?, spanCount: Int) : GridLayoutManager(context, spanCount)
