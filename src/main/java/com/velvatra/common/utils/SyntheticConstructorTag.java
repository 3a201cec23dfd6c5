package com.velvatra.common.utils;

/**
 * Empty class, used as a synthetic constructor tag.
 */
public abstract class SyntheticConstructorTag {
}
