package com.oplus.dmp.sdk.search.bean

/**
 * A part of a search expression: a term, a group of near terms, or a nested expression.
 */
interface Operand
