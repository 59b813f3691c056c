/*
 * Stand-in for DiscordSRV's event fired after a Discord message is turned into the game message it
 * will broadcast; a listener that cancels it stops the broadcast.
 */
package github.scarsz.discordsrv.api.events

import github.scarsz.discordsrv.dependencies.jda.api.entities.Message
import github.scarsz.discordsrv.dependencies.jda.api.entities.TextChannel
import github.scarsz.discordsrv.dependencies.jda.api.entities.User
import github.scarsz.discordsrv.dependencies.kyori.adventure.text.Component

class DiscordGuildMessagePostProcessEvent(
    val message: Message,
    /** The game message DiscordSRV will broadcast. */
    val minecraftMessage: Component,
) {
    val channel: TextChannel get() = message.channel
    val author: User get() = message.author

    /** Set by a listener that handles the message itself. */
    var isCancelled: Boolean = false
}
