/*
 * Stand-in for JDA's DataObject and DataArray (relocated by DiscordSRV): JSON objects and arrays
 * built by chained calls, written by gson.
 */
package github.scarsz.discordsrv.dependencies.jda.api.utils.data

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive

/** A JSON object. */
class DataObject private constructor(internal val json: JsonObject) {

    /** Sets [key] to [value] (null, a string, number, boolean, DataObject or DataArray). */
    fun put(key: String, value: Any?): DataObject = apply { json.add(key, toJson(value)) }

    /** The object as JSON text. */
    override fun toString(): String = json.toString()

    companion object {
        /** A new empty object. */
        @JvmStatic
        fun empty(): DataObject = DataObject(JsonObject())
    }
}

/** A JSON array. */
class DataArray private constructor(internal val json: JsonArray) {

    /** Appends [value], of the kinds [DataObject.put] takes. */
    fun add(value: Any?): DataArray = apply { json.add(toJson(value)) }

    /** The array as JSON text. */
    override fun toString(): String = json.toString()

    companion object {
        /** A new empty array. */
        @JvmStatic
        fun empty(): DataArray = DataArray(JsonArray())
    }
}

private fun toJson(value: Any?): JsonElement = when (value) {
    null -> JsonNull.INSTANCE
    is String -> JsonPrimitive(value)
    is Number -> JsonPrimitive(value)
    is Boolean -> JsonPrimitive(value)
    is DataObject -> value.json
    is DataArray -> value.json
    else -> throw IllegalArgumentException("Not JSON data: ${value.javaClass.name}")
}
