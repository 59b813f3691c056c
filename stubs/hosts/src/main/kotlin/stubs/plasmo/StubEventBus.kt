/*
 * Stand-in for Plasmo Voice's event bus: finds the `@EventSubscribe` methods of a listener by
 * reflection and calls those whose parameter type accepts the fired event.
 */
package stubs.plasmo

import stubs.handlerMethods
import su.plo.voice.api.event.EventBus
import su.plo.voice.api.event.EventSubscribe
import java.lang.reflect.Method
import java.util.concurrent.CopyOnWriteArrayList

class StubEventBus : EventBus {
    private class Subscriber(val addon: Any, val listener: Any, val method: Method)

    private val subscribers = CopyOnWriteArrayList<Subscriber>()

    override fun register(addon: Any, listener: Any) {
        handlerMethods(listener, EventSubscribe::class.java).forEach { subscribers += Subscriber(addon, listener, it) }
    }

    override fun unregister(addon: Any, listener: Any) {
        subscribers.removeIf { it.addon === addon && it.listener === listener }
    }

    /** Removes every subscriber of [addon]. */
    fun unregisterAll(addon: Any) {
        subscribers.removeIf { it.addon === addon }
    }

    override fun fire(event: Any): Boolean {
        val matching = subscribers.filter { it.method.parameterTypes[0].isInstance(event) }
        matching.forEach { it.method.invoke(it.listener, event) }
        return matching.isNotEmpty()
    }
}
