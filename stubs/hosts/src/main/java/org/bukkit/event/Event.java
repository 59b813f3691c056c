/*
 * Stand-in for Paper's event base class (not served by any registry): an event is synchronous
 * (fired on the server thread only) unless it is made asynchronous.
 */
package org.bukkit.event;

public abstract class Event {
    private final boolean async;

    /** A synchronous event. */
    public Event() {
        this(false);
    }

    /** An event fired off the server thread when {@code isAsync} is true. */
    public Event(boolean isAsync) {
        this.async = isAsync;
    }

    /** False for an event that may only be fired on the server thread. */
    public final boolean isAsynchronous() {
        return async;
    }
}
