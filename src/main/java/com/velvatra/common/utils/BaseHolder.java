/*
 * Abstract base type that declares no fields or methods of its own.
 */
package com.velvatra.common.utils;

public abstract class BaseHolder {
}
