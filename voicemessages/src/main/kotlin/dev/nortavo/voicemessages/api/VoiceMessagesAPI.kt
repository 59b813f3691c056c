/*
 * What the addon offers other plugins: the senders a message can be sent through, the storage of
 * sent messages, and turning Opus frames into a voice message and a voice message into an Ogg file.
 */
package dev.nortavo.voicemessages.api

import dev.nortavo.voicemessages.api.chat.ChatMessageSender
import java.util.UUID
import java.util.concurrent.CompletableFuture

interface VoiceMessagesAPI {
    val messageSenderRegistry: ChatMessageSenderRegistry
    val messageStorage: VoiceMessageStorage

    /**
     * Decodes unencrypted Opus [frames] into a new voice message with its duration and waveform.
     */
    fun createVoiceMessage(frames: List<ByteArray>): VoiceMessage

    /** The message's frames as an Ogg Opus file. */
    fun wrapVoiceMessageInOgg(message: VoiceMessage): ByteArray
}

/** The senders by name; a player records with a sender only where a permission allows it. */
interface ChatMessageSenderRegistry {
    fun register(name: String, sender: ChatMessageSender<*>)

    fun getSender(name: String): ChatMessageSender<*>?

    /** The registered names, in the order they were registered. */
    fun getSenderNames(): List<String>
}

/** Sent messages by id, kept for a configured time. */
interface VoiceMessageStorage {
    fun save(message: VoiceMessage): CompletableFuture<Void?>

    /** The message, or null once it has expired or was never saved. */
    fun getById(id: UUID): CompletableFuture<VoiceMessage?>
}
