package app.privacy.introduction

import java.util.function.Function

object CategoryLabels {

    /** How a stored value of the category is shown; values are stored as they are shown. */
    @JvmStatic
    fun labelMapper(category: String): Function<String, String> = Function { it }
}
