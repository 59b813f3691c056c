/*
 * What the hosts' event systems (Paper's listeners, Plasmo Voice's event bus, DiscordSRV's API)
 * share in their stand-ins: finding a listener's handler methods by their annotation.
 */
package stubs

import java.lang.reflect.Method

/** The one-parameter methods of [listener]'s class and its superclasses marked with [annotation], made accessible. */
fun handlerMethods(listener: Any, annotation: Class<out Annotation>): Sequence<Method> =
    generateSequence<Class<*>>(listener.javaClass) { it.superclass }
        .flatMap { it.declaredMethods.asSequence() }
        .filter { it.isAnnotationPresent(annotation) && it.parameterCount == 1 }
        .onEach { it.isAccessible = true }
