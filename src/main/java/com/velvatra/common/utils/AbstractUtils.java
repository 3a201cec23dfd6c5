/*
 * Declares an empty abstract class that has no fields or methods.
 */
package com.velvatra.common.utils;

public abstract class AbstractUtils {
}
