/*
 * Stand-in for DiscordSRV's API manager: keeps the subscribed listeners and calls their
 * `@Subscribe` methods whose parameter type accepts a fired event.
 */
package github.scarsz.discordsrv.api

import github.scarsz.discordsrv.DiscordSRV
import stubs.handlerMethods
import java.lang.reflect.InvocationTargetException
import java.util.concurrent.CopyOnWriteArrayList

class ApiManager {
    private val listeners = CopyOnWriteArrayList<Any>()
    private val logger get() = DiscordSRV.getPlugin().slF4JLogger

    /** Adds [listener]; its `@Subscribe` methods get the events fired from now on. */
    fun subscribe(listener: Any) {
        listeners.addIfAbsent(listener)
    }

    /** Removes [listener]; returns whether it was subscribed. */
    fun unsubscribe(listener: Any): Boolean = listeners.remove(listener)

    /** Calls every matching handler with [event]; a handler that throws is logged and the others still run. */
    fun <E : Any> callEvent(event: E): E {
        for (listener in listeners) {
            handlerMethods(listener, Subscribe::class.java)
                .filter { it.parameterTypes[0].isInstance(event) }
                .forEach {
                    try {
                        it.invoke(listener, event)
                    } catch (e: InvocationTargetException) {
                        logger.error("{} failed to handle {}", listener.javaClass.name, event.javaClass.simpleName, e.cause)
                    }
                }
        }
        return event
    }
}
