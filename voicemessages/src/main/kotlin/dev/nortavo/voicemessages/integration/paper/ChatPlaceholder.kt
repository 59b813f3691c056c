/*
 * The text that stands for a stored voice message in a chat line, so that whoever reads the chat
 * (players' clients, DiscordSRV) can find the message by its id.
 */
package dev.nortavo.voicemessages.integration.paper

import dev.nortavo.voicemessages.api.VoiceMessage

/** Matches [chatPlaceholder]; its first group is the message's UUID. */
val VOICE_MESSAGE_PLACEHOLDER: Regex =
    Regex("""\[voice-message:([0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12})]""", RegexOption.IGNORE_CASE)

/** The placeholder of this message in chat, like `[voice-message:<uuid>]`. */
fun VoiceMessage.chatPlaceholder(): String = "[voice-message:$id]"
