/*
 * Stand-in for Mojang's DataFixerUpper serialization (not served by any registry): operations over a
 * format, decoding results, and codecs that parse a value from that format.
 */
package com.mojang.serialization

import com.google.gson.JsonElement
import java.util.Optional

/** Operations over values of format [T]. */
interface DynamicOps<T>

/** The JSON format of Gson. */
class JsonOps private constructor() : DynamicOps<JsonElement> {
    companion object {
        @JvmField
        val INSTANCE: JsonOps = JsonOps()
    }
}

/** A decoded value, or none when decoding failed. */
class DataResult<R : Any> private constructor(private val value: R?) {
    fun result(): Optional<R> = Optional.ofNullable(value)

    companion object {
        @JvmStatic
        fun <R : Any> success(value: R): DataResult<R> = DataResult(value)

        /** A failure; nothing here reads its [message]. */
        @JvmStatic
        fun <R : Any> error(message: String): DataResult<R> = DataResult(null)
    }
}

interface Codec<A : Any> {
    fun <T> parse(ops: DynamicOps<T>, input: T): DataResult<A>
}
