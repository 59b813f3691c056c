/*
 * Stand-in for Paper's cancellable event (not served by any registry).
 */
package org.bukkit.event;

public interface Cancellable {
    boolean isCancelled();

    void setCancelled(boolean cancel);
}
