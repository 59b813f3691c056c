/*
 * Stand-in for Paper's listener marker (not served by any registry).
 */
package org.bukkit.event;

public interface Listener {
}
