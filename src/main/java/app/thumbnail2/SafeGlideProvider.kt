package app.thumbnail2

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestManager

/**
 * Glide for a view's context, or null once that context's activity is finishing or destroyed
 * (Glide.with throws for a destroyed activity); the preview pages clear their loads through it.
 */
object SafeGlideProvider {
    fun get(context: Context?): RequestManager? {
        var current = context
        while (current is ContextWrapper && current !is Activity) {
            current = current.baseContext
        }
        if (current is Activity && (current.isFinishing || current.isDestroyed)) return null
        return context?.let { Glide.with(it) }
    }
}
