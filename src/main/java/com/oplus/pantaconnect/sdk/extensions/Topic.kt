package com.oplus.pantaconnect.sdk.extensions

/**
 * A data bus channel: publishers and subscribers of the same name and tag meet on it.
 */
interface Topic {
    val name: String
    val tag: Int
}
