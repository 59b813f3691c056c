/*
 * Stand-in for Plasmo Voice's event API (not served by any registry): the subscriber marker and the
 * bus that calls the subscribers of an event's class and its supertypes.
 */
package su.plo.voice.api.event

@Target(AnnotationTarget.FUNCTION)
@Retention(AnnotationRetention.RUNTIME)
annotation class EventSubscribe

interface EventBus {
    /** Subscribes every `@EventSubscribe` method of [listener] on behalf of [addon]. */
    fun register(addon: Any, listener: Any)

    fun unregister(addon: Any, listener: Any)

    /** Calls the subscribers of [event] in registration order; false when none ran. */
    fun fire(event: Any): Boolean
}
