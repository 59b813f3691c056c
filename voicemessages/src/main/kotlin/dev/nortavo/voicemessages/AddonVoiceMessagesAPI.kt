/*
 * The addon's VoiceMessagesAPI: the sender registry, the message storage in memory with expiry,
 * and the Opus helpers of the record package.
 */
package dev.nortavo.voicemessages

import dev.nortavo.voicemessages.api.ChatMessageSenderRegistry
import dev.nortavo.voicemessages.api.VoiceMessage
import dev.nortavo.voicemessages.api.VoiceMessageStorage
import dev.nortavo.voicemessages.api.VoiceMessagesAPI
import dev.nortavo.voicemessages.api.chat.ChatMessageSender
import dev.nortavo.voicemessages.record.createVoiceMessage
import dev.nortavo.voicemessages.record.wrapInOgg
import su.plo.voice.api.server.PlasmoVoiceServer
import java.util.UUID
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import kotlin.time.Duration
import kotlin.time.TimeMark
import kotlin.time.TimeSource

/**
 * Takes the message expiry from the settings for its in-memory storage, and hands voiceServer to
 * the record package when building a message.
 */
class AddonVoiceMessagesAPI(
    private val voiceServer: PlasmoVoiceServer,
    messageExpireAfter: Duration,
) : VoiceMessagesAPI {
    override val messageSenderRegistry: ChatMessageSenderRegistry = SenderRegistry()
    override val messageStorage: VoiceMessageStorage = ExpiringMessageStorage(messageExpireAfter)

    /**
     * The two-argument call doesn't match this one-parameter member, so it goes to the imported
     * top-level createVoiceMessage with the server.
     */
    override fun createVoiceMessage(frames: List<ByteArray>): VoiceMessage = createVoiceMessage(voiceServer, frames)

    override fun wrapVoiceMessageInOgg(message: VoiceMessage): ByteArray = wrapInOgg(message)
}

/** Senders by name in registration order; registering a name again replaces its sender. */
private class SenderRegistry : ChatMessageSenderRegistry {
    private val senders = LinkedHashMap<String, ChatMessageSender<*>>()

    /**
     * LinkedHashMap is not thread-safe, so all three methods lock on the map itself and never see
     * it half-updated.
     */
    override fun register(name: String, sender: ChatMessageSender<*>) = synchronized(senders) {
        senders[name] = sender
    }

    override fun getSender(name: String): ChatMessageSender<*>? = synchronized(senders) { senders[name] }

    /**
     * Copies the keys under the lock, so callers can iterate without holding it, and later
     * registrations don't appear in the list.
     */
    override fun getSenderNames(): List<String> = synchronized(senders) { senders.keys.toList() }
}

/** Keeps each saved message for [expireAfter] from its save. */
internal class ExpiringMessageStorage(private val expireAfter: Duration) : VoiceMessageStorage {
    private class Stored(val message: VoiceMessage, val savedAt: TimeMark) {
        /**
         * A monotonic mark is not moved by wall-clock changes. With expireAfter of 10 minutes, a
         * message saved exactly 10 minutes ago already counts as expired.
         */
        fun isExpired(expireAfter: Duration) = savedAt.elapsedNow() >= expireAfter
    }

    private val messages = ConcurrentHashMap<UUID, Stored>()

    /** Also drops the messages that have expired. */
    override fun save(message: VoiceMessage): CompletableFuture<Void?> {
        // Expired entries are removed only here, so getById checks expiry itself rather than
        // trusting the map.
        messages.values.removeIf { it.isExpired(expireAfter) }
        // Saving an id again replaces its entry and restarts its expiry.
        messages[message.id] = Stored(message, TimeSource.Monotonic.markNow())
        return CompletableFuture.completedFuture(null)
    }

    /**
     * Storage is in memory, so the future is completed before it is returned.
     */
    override fun getById(id: UUID): CompletableFuture<VoiceMessage?> =
        CompletableFuture.completedFuture(messages[id]?.takeUnless { it.isExpired(expireAfter) }?.message)
}
