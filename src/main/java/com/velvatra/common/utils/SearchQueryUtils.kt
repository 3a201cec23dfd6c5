package com.velvatra.common.utils

object SearchQueryUtils {
    @JvmStatic
    fun buildLikeClause(value: String?): String {
        val buffer = StringBuilder()
        if (!value.isNullOrEmpty()) {
            var fuzzy = value.replace("'", "''")
            // Escape LIKE special characters with '/', the escape character itself first
            for (symbol in arrayOf(
                "/", "[", "]", "%",
                "&", "_", "(", ")"
            )) {
                fuzzy = fuzzy.replace(
                    symbol, "/$symbol"
                )
            }
            // Trimming runs after escaping, so outer spaces are dropped.
            fuzzy = fuzzy.trim()
            buffer.append(" LIKE '%").append(fuzzy)
            buffer.append("%' ESCAPE '/'")

            FileManagerLog.debugWithTag("LoaderUtils", "createFuzzySearch: $buffer")
        }
        return buffer.toString()
    }
}
