/*
 * Stand-in for Paper's online player (not served by any registry): name, permissions, chat and the
 * messages the player is shown.
 */
package org.bukkit.entity;

public interface Player {
    String getName();

    boolean hasPermission(String permission);

    /** Makes the player say {@code message} in chat, as if typed: chat listeners see it first. */
    void chat(String message);

    /** Shows {@code message} to the player. */
    void sendMessage(String message);
}
