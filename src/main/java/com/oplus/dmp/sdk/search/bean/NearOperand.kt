/*
 * Operand of several terms; distance defaults to their count and keepOrder to true.
 */
package com.oplus.dmp.sdk.search.bean

data class NearOperand @JvmOverloads constructor(
    val searchTerms: List<SearchTerm>,
    val distance: Int = searchTerms.size,
    val keepOrder: Boolean = true
) : Operand
