package com.alravo.core.utils

import com.google.gson.Gson
import com.google.gson.JsonArray

object GsonUtils {

    @JvmField
    val gson: Gson = Gson()

    fun <T> fromJson(json: String?, t: Class<T>): T? {
        return try {
            gson.fromJson(json, t)
        } catch (ex: Exception) {
            null
        }
    }

    fun <T> fromJsonArray(array: JsonArray, cls: Class<T>): List<T> {
        return array.mapTo(mutableListOf()) { gson.fromJson(it, cls) }
    }
}
