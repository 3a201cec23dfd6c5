/*
 * Converts between JSON strings and objects or lists with Gson, building a new Gson instance on
 * every call. The plain methods let parsing errors propagate. The Safe variants catch any
 * Throwable, log it and return null or an empty list instead. toJsonSafe is the only caller of the
 * private toJson.
 */
package com.velvatra.common.utils

import com.google.gson.Gson
import java.lang.reflect.ParameterizedType

object GsonUtil {
    /**
     * 从json中获取数据对象
     */
    @Throws(Throwable::class)
    fun <T> fromJson2(json: String, cls: Class<T>): T {
        val gson = Gson()
        return gson.fromJson(json, cls)
    }

    /**
     * 将对象序列化为json
     */
    @Throws(Throwable::class)
    private fun toJson(obj: Any?): String? {
        val gson = Gson()
        val string = gson.toJson(obj)
        FileManagerLog.debugWithTag("GsonUtil", "toJson:$string")
        return string
    }

    fun toJson2(obj: Any?): String {
        val gson = Gson()
        val string = gson.toJson(obj)
        FileManagerLog.debugWithTag("GsonUtil", "toJson:$string")
        return string
    }

    /**
     * 把json转化为list
     */
    @Throws(Throwable::class)
    fun <T : Any> toList(json: String?, clazz: Class<T>): List<T> {
        // ListTypeImpl supplies a parameterized List type carrying clazz, which Gson needs in
        // order to build elements of that class instead of generic maps.
        val type: ParameterizedType = ListTypeImpl(clazz)
        val gson = Gson()
        val list: List<T> = gson.fromJson(json, type)
        FileManagerLog.warnWithTag("GsonUtil", "toList:$list")
        return list
    }

    /**
     * 把对象转化为Json，失败时返回 null
     */
    @JvmStatic
    fun toJsonSafe(obj: Any?): String? {
        try {
            return toJson(obj)
        } catch (throwable: Throwable) {
            FileManagerLog.errorWithTagAndThrowable("GsonUtil", "toJsonSafeCall: ERROR!", throwable)
        }
        return null
    }

    /**
     * 把json转化为list，失败时返回空列表
     */
    @JvmStatic
    fun <T : Any> toListSafe(json: String?, clazz: Class<T>): List<T> {
        try {
            val type: ParameterizedType = ListTypeImpl(clazz)
            val gson = Gson()
            val list: List<T> = gson.fromJson(json, type)
            FileManagerLog.warnWithTag("GsonUtil", "toListSafeCall:$list")
            return list
        } catch (throwable: Throwable) {
            FileManagerLog.errorWithTagAndThrowable("GsonUtil", "toListSafeCall: ERROR!", throwable)
        }
        // Reached after any failure, including a null json: Gson returns null for it, and the
        // non-null List declaration then throws.
        return emptyList()
    }
}
