package com.alravo.core.utils

import com.google.gson.JsonArray
import com.google.gson.JsonObject

object JsonUtils {

    @JvmStatic
    fun hasKey(json: JsonObject, key: String): Boolean {
        return json.get(key) != null
    }

    @JvmStatic
    fun getBoolean(json: JsonObject, key: String): Boolean {
        val element = json.get(key)
        return invokeOrDefault(false) { element.asBoolean }
    }

    @JvmStatic
    fun getFloat(json: JsonObject, key: String): Float {
        val element = json.get(key)
        return invokeOrDefault(0.0f) { element.asFloat }
    }

    @JvmStatic
    fun getInt(json: JsonObject, key: String): Int {
        val element = json.get(key)
        return invokeOrDefault(0) { element.asInt }
    }

    @JvmStatic
    fun getJsonArray(json: JsonObject, key: String): JsonArray {
        return json.get(key) as? JsonArray ?: JsonArray()
    }

    @JvmStatic
    fun getJsonObject(json: JsonObject, key: String): JsonObject {
        return json.get(key) as? JsonObject ?: JsonObject()
    }

    @JvmStatic
    fun getLong(json: JsonObject, key: String): Long {
        val element = json.get(key)
        return invokeOrDefault(0L) { element.asLong }
    }

    @JvmStatic
    fun getString(json: JsonObject, key: String): String? {
        val element = json.get(key)
        return invokeOrDefault(null) { element.asString }
    }

    @JvmStatic
    fun toJson(any: Any?): String? {
        return try {
            GsonUtils.gson.toJson(any)
        } catch (ex: Exception) {
            null
        }
    }

    @JvmStatic
    fun toJsonObject(any: Any?): JsonObject {
        val json = toJson(any)
        val parsed: JsonObject? = if (json == null) {
            null
        } else {
            GsonUtils.fromJson(json, JsonObject::class.java)
        }
        return parsed ?: JsonObject()
    }

    @JvmStatic
    fun parseJsonObject(json: String): JsonObject {
        return GsonUtils.fromJson(json, JsonObject::class.java) ?: JsonObject()
    }

    @JvmStatic
    fun <T> invokeOrDefault(default: T, action: () -> T): T {
        return try {
            action() ?: default
        } catch (ex: Exception) {
            ex.printStackTrace()
            default
        }
    }
}
