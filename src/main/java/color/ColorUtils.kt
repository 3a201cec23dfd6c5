package color

import android.content.Context
import android.content.res.Resources
import android.util.TypedValue
import androidx.core.content.ContextCompat

/**
 * Colours by id. The ids callers pass are either theme attributes or colour resources, so an
 * attribute is resolved through the context's theme and anything else is read as a colour.
 */
object ColorUtils {
    @JvmStatic
    fun getColor(context: Context, id: Int): Int = getAttrColor(context, id)

    @JvmStatic
    fun getAttrColor(context: Context, id: Int): Int = getAttrColorOrDefault(context, id, 0)

    /** The colour of the attribute or colour resource; [default] when the id names neither. */
    @JvmStatic
    fun getAttrColorOrDefault(context: Context, id: Int, default: Int): Int {
        try {
            if (context.resources.getResourceTypeName(id) == "attr") {
                val value = TypedValue()
                if (!context.theme.resolveAttribute(id, value, true)) return default
                return if (value.resourceId != 0) ContextCompat.getColor(context, value.resourceId) else value.data
            }
            return ContextCompat.getColor(context, id)
        } catch (e: Resources.NotFoundException) {
            return default
        }
    }

    /** The size in pixels of a dimension theme attribute or dimension resource; 0 when it names neither. */
    @JvmStatic
    fun getAttrDimension(context: Context, id: Int): Int {
        try {
            if (context.resources.getResourceTypeName(id) == "attr") {
                val value = TypedValue()
                if (!context.theme.resolveAttribute(id, value, true)) return 0
                return TypedValue.complexToDimensionPixelSize(value.data, context.resources.displayMetrics)
            }
            return context.resources.getDimensionPixelSize(id)
        } catch (e: Resources.NotFoundException) {
            return 0
        }
    }
}
