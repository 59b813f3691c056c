/*
 * Stand-in for Minecraft's language table (not served by any registry): the `en_us.json` files found
 * on the class path under `assets/<namespace>/lang/` for the game's and the mod's namespaces.
 */
package net.minecraft.locale

import com.google.gson.JsonParser

object Language {
    private val translations: Map<String, String> by lazy {
        val loader = Language::class.java.classLoader
        buildMap {
            for (namespace in listOf("minecraft", "pv_addon_voice_messages")) {
                loader.getResources("assets/$namespace/lang/en_us.json").asSequence().forEach { url ->
                    url.openStream().reader(Charsets.UTF_8).use { reader ->
                        JsonParser.parseReader(reader).asJsonObject.entrySet().forEach { (key, value) -> put(key, value.asString) }
                    }
                }
            }
        }
    }

    fun has(key: String): Boolean = key in translations

    fun getOrDefault(key: String, fallback: String): String = translations[key] ?: fallback
}
