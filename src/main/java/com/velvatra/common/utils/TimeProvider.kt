package com.velvatra.common.utils

/** The wall clock the report intervals are measured on. */
object TimeProvider {
    @JvmStatic
    fun currentTimeMillis(): Long = System.currentTimeMillis()
}
