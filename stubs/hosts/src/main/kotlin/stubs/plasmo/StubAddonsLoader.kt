/*
 * Stand-in for Plasmo Voice's addon loader: checks the addon's scope, sets its `@InjectPlasmoVoice`
 * fields to the voice instance, subscribes it to the event bus and calls its initializer.
 */
package stubs.plasmo

import su.plo.voice.api.addon.AddonInitializer
import su.plo.voice.api.addon.AddonLoaderScope
import su.plo.voice.api.addon.AddonsLoader
import su.plo.voice.api.addon.InjectPlasmoVoice
import su.plo.voice.api.addon.annotation.Addon
import java.util.concurrent.CopyOnWriteArrayList

class StubAddonsLoader(
    private val voice: Any,
    private val scope: AddonLoaderScope,
    private val eventBus: StubEventBus,
) : AddonsLoader {
    val loaded: MutableList<Any> = CopyOnWriteArrayList()

    override fun load(addon: Any) {
        val info = requireNotNull(addon.javaClass.getAnnotation(Addon::class.java)) {
            "${addon.javaClass.name} is not annotated with @Addon"
        }
        require(info.scope == scope) {
            "Addon ${info.id} is for ${info.scope}, not $scope"
        }

        generateSequence<Class<*>>(addon.javaClass) { it.superclass }
            .flatMap { it.declaredFields.asSequence() }
            .filter { it.isAnnotationPresent(InjectPlasmoVoice::class.java) && it.type.isInstance(voice) }
            .forEach {
                it.isAccessible = true
                it.set(addon, voice)
            }

        loaded += addon
        eventBus.register(addon, addon)
        (addon as? AddonInitializer)?.onAddonInitialize()
    }

    override fun unload(addon: Any) {
        if (!loaded.remove(addon)) return
        (addon as? AddonInitializer)?.onAddonShutdown()
        eventBus.unregisterAll(addon)
    }
}
