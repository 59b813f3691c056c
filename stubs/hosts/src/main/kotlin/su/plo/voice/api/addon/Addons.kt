/*
 * Stand-in for Plasmo Voice's addon API (not served by any registry): the addon annotation, its
 * scope, the initializer callbacks, the injection marker and the loader an addon is handed to.
 */
package su.plo.voice.api.addon

/** Where an addon may load. */
enum class AddonLoaderScope { CLIENT, SERVER }

/** Marks a field that the loader sets to the Plasmo Voice instance the addon is loaded into. */
@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class InjectPlasmoVoice

/** Called by the loader once the injected fields are set, and again when the addon is unloaded. */
interface AddonInitializer {
    fun onAddonInitialize()

    fun onAddonShutdown() {}
}

/** Loads addon objects (classes annotated with `@Addon`) into one Plasmo Voice instance. */
interface AddonsLoader {
    fun load(addon: Any)

    fun unload(addon: Any)
}
