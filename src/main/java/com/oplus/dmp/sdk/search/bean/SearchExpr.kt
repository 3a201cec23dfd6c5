package com.oplus.dmp.sdk.search.bean

import androidx.annotation.Keep

/**
 * A boolean search expression: every "and" operand must match, at least one "or" operand must
 * match when there are any, and no "not" operand may match.
 */
@Keep
class SearchExpr private constructor(
    val andOperands: List<Operand>,
    val orOperands: List<Operand>,
    val notOperands: List<Operand>,
    val fullSearch: Boolean
) : Operand {

    class Builder {
        private val and = ArrayList<Operand>()
        private val or = ArrayList<Operand>()
        private val not = ArrayList<Operand>()

        fun mustHave(operand: Operand): Builder = apply { and.add(operand) }

        fun orHave(operand: Operand): Builder = apply { or.add(operand) }

        fun notHave(operand: Operand): Builder = apply { not.add(operand) }

        fun build(): SearchExpr = SearchExpr(ArrayList(and), ArrayList(or), ArrayList(not), false)
    }

    companion object {
        /**
         * Matches every indexed document.
         */
        @JvmField
        val INTERNAL_FULL_SEARCH_EXPR = SearchExpr(emptyList(), emptyList(), emptyList(), true)
    }
}
