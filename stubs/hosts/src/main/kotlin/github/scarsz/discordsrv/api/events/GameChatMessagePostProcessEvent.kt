/*
 * Stand-in for DiscordSRV's event fired before a game chat message is sent to Discord; a listener
 * that cancels it stops DiscordSRV's own delivery.
 */
package github.scarsz.discordsrv.api.events

import org.bukkit.entity.Player

class GameChatMessagePostProcessEvent(
    /** The game channel of the message; null when no chat channel plugin names one. */
    val channel: String?,
    /** The message text as it will be sent. */
    val processedMessage: String,
    val player: Player,
) {
    /** Set by a listener that delivers the message itself. */
    var isCancelled: Boolean = false
}
