/*
 * Stand-in for Paper's player chat event (not served by any registry): fired before a player's
 * chat message is shown; asynchronous when the player typed it, synchronous when a plugin made the
 * player chat.
 */
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;

public class AsyncPlayerChatEvent extends Event {
    private final Player player;
    private final String message;

    public AsyncPlayerChatEvent(boolean async, Player player, String message) {
        super(async);
        this.player = player;
        this.message = message;
    }

    public Player getPlayer() {
        return player;
    }

    public String getMessage() {
        return message;
    }

    /** The line shown, as {@link String#format} with the player's name and the message. */
    public String getFormat() {
        return "<%1$s> %2$s";
    }
}
