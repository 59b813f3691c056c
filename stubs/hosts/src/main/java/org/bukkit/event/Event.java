/*
 * Stand-in for Paper's event base class (not served by any registry).
 */
package org.bukkit.event;

public abstract class Event {
}
