package com.velvatra.fileoperate.decompress

import java.util.ArrayDeque

/**
 * The passwords typed for an encrypted archive, in the order they were entered, waiting to be
 * verified one after the other. The one taken last for verification is the current password.
 */
class PasswordQueue {
    private val pending = ArrayDeque<String>()
    private var last: String? = null
    private var current: String? = null

    @Synchronized
    fun offer(password: String) {
        pending.addLast(password)
        last = password
    }

    /** The next password to verify; it becomes the current password. */
    @Synchronized
    fun poll(): String? {
        current = pending.pollFirst()
        return current
    }

    @Synchronized
    fun hasPending(): Boolean = pending.isNotEmpty()

    @Synchronized
    fun pendingCount(): Int = pending.size

    /** The password typed last, verified or not. */
    @Synchronized
    fun lastPassword(): String? = last

    @Synchronized
    fun currentPassword(): String? = current

    /** Drops the passwords not verified yet. */
    @Synchronized
    fun clearPending() {
        pending.clear()
    }

    @Synchronized
    fun clear() {
        pending.clear()
        last = null
        current = null
    }
}
