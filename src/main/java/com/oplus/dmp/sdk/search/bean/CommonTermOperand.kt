/*
 * Operand that carries exactly one SearchTerm and is compared by value.
 */
package com.oplus.dmp.sdk.search.bean

data class CommonTermOperand(val searchTerm: SearchTerm) : Operand
