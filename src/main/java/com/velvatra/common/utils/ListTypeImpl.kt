/*
 * Describes List<elementClass> as a ParameterizedType at runtime; MutableList::class.java is
 * java.util.List, and the type has no owner.
 */
package com.velvatra.common.utils

import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type

/**
 * @Description 元素类型为 elementClass 的 List 类型描述
 */
internal class ListTypeImpl(private val elementClass: Class<*>) : ParameterizedType {
    override fun getActualTypeArguments(): Array<Type> {
        return arrayOf<Type>(elementClass)
    }

    override fun getRawType(): Type {
        return MutableList::class.java
    }

    override fun getOwnerType(): Type? {
        return null
    }
}
