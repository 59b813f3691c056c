/*
 * The sender `default`: a voice message goes into the server chat as the recording player's own
 * chat message carrying its placeholder, so every chat listener (DiscordSRV among them) sees it.
 * Bukkit fires the chat event only on the server thread, so the chat is handed to it.
 */
package dev.nortavo.voicemessages.integration.paper

import dev.nortavo.voicemessages.api.VoiceMessage
import dev.nortavo.voicemessages.api.chat.ChatContext
import dev.nortavo.voicemessages.api.chat.ChatMessageSender
import dev.nortavo.voicemessages.command.dsl.ArgumentsContext
import org.bukkit.Bukkit
import org.bukkit.plugin.Plugin
import su.plo.slib.api.server.entity.player.McServerPlayer
import java.util.concurrent.CompletableFuture

/** The context of the default sender: only the recording player. */
class DefaultChatContext(override val player: McServerPlayer) : ChatContext

/** Schedules its chat lines for [plugin]. */
class DefaultChatMessageSender(private val plugin: Plugin) : ChatMessageSender<DefaultChatContext> {
    override fun createContext(arguments: ArgumentsContext): CompletableFuture<DefaultChatContext> =
        CompletableFuture.completedFuture(DefaultChatContext(arguments.player))

    /** Chats on the server thread; does nothing when the player has left by then. */
    override fun sendVoiceMessage(context: DefaultChatContext, message: VoiceMessage) {
        Bukkit.getScheduler().runTask(plugin) {
            Bukkit.getPlayerExact(context.player.name)?.chat(message.chatPlaceholder())
        }
    }
}
