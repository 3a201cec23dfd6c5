package com.oplus.dmp.sdk.common.utils

import com.google.gson.Gson
import com.google.gson.GsonBuilder

/**
 * JSON for the search request parts: filters, sorters and recall strategies are sent to the index
 * service as JSON strings.
 */
object GsonHelper {
    private val gson: Gson = Gson()

    /**
     * Search expressions carry the user's query text, which is sent without HTML escaping.
     */
    private val searchRequestGson: Gson = GsonBuilder().disableHtmlEscaping().create()

    @JvmStatic
    fun toJson(value: Any?): String = gson.toJson(value)

    @JvmStatic
    fun <T> fromJson(json: String?, clazz: Class<T>): T? = gson.fromJson(json, clazz)

    @JvmStatic
    fun getGsonOfSearchRequest(): Gson = searchRequestGson
}
