/*
 * Stand-in for Minecraft's component codec (not served by any registry): reads the JSON text form
 * (`text`, `translate` with `with` and `fallback`, `extra`, `color` as `#rrggbb` or a named colour).
 */
package net.minecraft.network.chat

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.mojang.serialization.Codec
import com.mojang.serialization.DataResult
import com.mojang.serialization.DynamicOps

object ComponentSerialization {
    private val NAMED_COLORS = mapOf(
        "black" to 0x000000, "dark_blue" to 0x0000AA, "dark_green" to 0x00AA00, "dark_aqua" to 0x00AAAA,
        "dark_red" to 0xAA0000, "dark_purple" to 0xAA00AA, "gold" to 0xFFAA00, "gray" to 0xAAAAAA,
        "dark_gray" to 0x555555, "blue" to 0x5555FF, "green" to 0x55FF55, "aqua" to 0x55FFFF,
        "red" to 0xFF5555, "light_purple" to 0xFF55FF, "yellow" to 0xFFFF55, "white" to 0xFFFFFF,
    )

    @JvmField
    val CODEC: Codec<Component> = object : Codec<Component> {
        override fun <T> parse(ops: DynamicOps<T>, input: T): DataResult<Component> =
            try {
                // The input is cast to a Gson element whatever the ops are, where the game's codec
                // reads through any DynamicOps.
                DataResult.success(read(input as JsonElement))
            } catch (e: RuntimeException) {
                DataResult.error(e.message ?: "Not a component: $input")
            }
    }

    private fun read(json: JsonElement): MutableComponent {
        if (json.isJsonPrimitive) return Component.literal(json.asString)
        if (json.isJsonArray) {
            val parts = json.asJsonArray.map(::read)
            require(parts.isNotEmpty()) { "Empty component array" }
            return parts.drop(1).fold(parts.first()) { all, next -> all.append(next) }
        }
        val obj: JsonObject = json.asJsonObject
        val component = when {
            obj.has("text") -> Component.literal(obj["text"].asString)
            obj.has("translate") -> Component.translatableWithFallback(
                obj["translate"].asString,
                obj["fallback"]?.asString,
                *(obj["with"]?.asJsonArray?.map { read(it) }?.toTypedArray() ?: emptyArray()),
            )
            else -> throw IllegalArgumentException("Unsupported component: $obj")
        }
        // A colour without `#` is read as hex and an unknown name is dropped silently, where the
        // game rejects both.
        obj["color"]?.asString?.let { color ->
            (NAMED_COLORS[color] ?: color.removePrefix("#").toIntOrNull(16))?.let(component::withColor)
        }
        obj["extra"]?.asJsonArray?.forEach { component.append(read(it)) }
        return component
    }
}
