/*
 * Stand-in for Minecraft's language table (not served by any registry): every `en_us.json` file
 * found on the class path under `assets/<namespace>/lang/`, whatever the namespace.
 */
package net.minecraft.locale

import com.google.gson.JsonParser
import java.io.File
import java.net.JarURLConnection
import java.net.URL

object Language {
    private val translations: Map<String, String> by lazy {
        val loader = Language::class.java.classLoader
        buildMap {
            for (namespace in loader.getResources("assets").asSequence().flatMap(::namespaces).distinct()) {
                loader.getResources("assets/$namespace/lang/en_us.json").asSequence().forEach { url ->
                    url.openStream().reader(Charsets.UTF_8).use { reader ->
                        JsonParser.parseReader(reader).asJsonObject.entrySet().forEach { (key, value) -> put(key, value.asString) }
                    }
                }
            }
        }
    }

    fun getOrDefault(key: String, fallback: String): String = translations[key] ?: fallback

    /** The namespaces (folders) in the `assets` folder at [url], in a jar or a directory. */
    private fun namespaces(url: URL): Sequence<String> =
        if (url.protocol == "jar") {
            (url.openConnection() as JarURLConnection).jarFile.entries().asSequence()
                .map { it.name.split('/') }.filter { it.size > 2 && it[0] == "assets" }.map { it[1] }
        } else {
            File(url.toURI()).list().orEmpty().asSequence()
        }
}
