package com.velvatra.common.utils

/**
 * The name some files use for the short log calls of [Log].
 */
typealias ALog = Log
