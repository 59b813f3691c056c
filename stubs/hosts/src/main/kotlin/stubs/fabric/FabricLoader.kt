/*
 * Stand-in for Fabric Loader (not served by any registry): finds the mods by their `fabric.mod.json`
 * on the class path and calls their `client` entrypoints when the client starts. The mixin configs
 * they name are applied by [MixinAgent], which must be running (`-javaagent` with the stubs jar).
 */
package stubs.fabric

import com.google.gson.JsonElement
import com.google.gson.JsonParser
import net.fabricmc.api.ClientModInitializer

object FabricLoader {
    /** A mod as its `fabric.mod.json` describes it. */
    class Mod(val clientEntrypoints: List<String>, val mixinConfigs: List<String>)

    /** Every mod on the class path. */
    val mods: List<Mod> by lazy {
        ClassLoader.getSystemClassLoader().getResources("fabric.mod.json").toList().map { url ->
            val json = url.openStream().reader().use { JsonParser.parseReader(it) }.asJsonObject
            Mod(
                json.getAsJsonObject("entrypoints")?.getAsJsonArray("client").names("value"),
                json.getAsJsonArray("mixins").names("config"),
            )
        }
    }

    private var started = false

    /** Calls each mod's client entrypoint once, as the game does while it starts. */
    @Synchronized
    fun startClient() {
        if (started) return
        check(MixinAgent.installed) { "start the JVM with -javaagent:<voicemessages-stubs jar>" }
        started = true
        mods.flatMap { it.clientEntrypoints }.forEach { name ->
            val type = Class.forName(name)
            val entrypoint = type.declaredFields.firstOrNull { it.name == "INSTANCE" }?.get(null)
                ?: type.getDeclaredConstructor().newInstance()
            (entrypoint as ClientModInitializer).onInitializeClient()
        }
    }

    /** Entries are plain strings or objects holding the string under [key]. */
    private fun Iterable<JsonElement>?.names(key: String): List<String> =
        this?.map { if (it.isJsonObject) it.asJsonObject[key].asString else it.asString }.orEmpty()
}
