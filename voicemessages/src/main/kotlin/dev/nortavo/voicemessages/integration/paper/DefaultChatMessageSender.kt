/*
 * The sender `default`: a voice message goes into the server chat as the recording player's own
 * chat message carrying its placeholder, so every chat listener (DiscordSRV among them) sees it.
 */
package dev.nortavo.voicemessages.integration.paper

import dev.nortavo.voicemessages.api.VoiceMessage
import dev.nortavo.voicemessages.api.chat.ChatContext
import dev.nortavo.voicemessages.api.chat.ChatMessageSender
import dev.nortavo.voicemessages.command.dsl.ArgumentsContext
import org.bukkit.Bukkit
import su.plo.slib.api.server.entity.player.McServerPlayer
import java.util.concurrent.CompletableFuture

/** The context of the default sender: only the recording player. */
class DefaultChatContext(override val player: McServerPlayer) : ChatContext

class DefaultChatMessageSender : ChatMessageSender<DefaultChatContext> {
    override fun createContext(arguments: ArgumentsContext): CompletableFuture<DefaultChatContext> =
        CompletableFuture.completedFuture(DefaultChatContext(arguments.player))

    /** Does nothing when the player has left meanwhile. */
    override fun sendVoiceMessage(context: DefaultChatContext, message: VoiceMessage) {
        Bukkit.getPlayerExact(context.player.name)?.chat(message.chatPlaceholder())
    }
}
