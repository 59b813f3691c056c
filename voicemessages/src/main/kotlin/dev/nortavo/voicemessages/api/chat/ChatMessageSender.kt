/*
 * A destination for voice messages, registered by name in the sender registry. The addon parses the
 * player's argument string against [createArguments], asks the sender for a context built from the
 * parsed values, checks [canSendMessage] and, once the upload is stored, calls [sendVoiceMessage].
 */
package dev.nortavo.voicemessages.api.chat

import dev.nortavo.voicemessages.api.VoiceMessage
import dev.nortavo.voicemessages.command.dsl.Argument
import dev.nortavo.voicemessages.command.dsl.ArgumentsContext
import net.kyori.adventure.text.Component
import su.plo.slib.api.server.entity.player.McServerPlayer
import java.util.concurrent.CompletableFuture

interface ChatMessageSender<C : ChatContext> {
    /** The name shown to [player]; null lets the client fall back to its translation. */
    fun displayName(player: McServerPlayer): Component? = null

    /** The arguments this sender takes, in order; none by default. */
    fun createArguments(): List<Argument<*>> = emptyList()

    /** Builds the context from parsed arguments; a failed future is reported as bad arguments. */
    fun createContext(arguments: ArgumentsContext): CompletableFuture<C>

    /** Lets the sender refuse a target it was asked for. */
    fun canSendMessage(context: C): Boolean = true

    fun sendVoiceMessage(context: C, message: VoiceMessage)
}
