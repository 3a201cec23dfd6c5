/*
 * Topic value type; data class equality and hashing use name and tag.
 */
package com.oplus.pantaconnect.sdk.extensions.internal

import com.oplus.pantaconnect.sdk.extensions.Topic

data class RealTopic(
    override val name: String,
    override val tag: Int,
) : Topic
