/*
 * Holds the client's process-wide state: the addon, the voice client, the channel wrapper and the
 * current recording session. initialize must run first, because handshake and disconnect read the
 * lateinit fields it sets. The handshake runs asynchronously on the Default dispatcher, in a scope
 * that a failed job does not cancel, so later handshakes still run. disconnect closes and clears
 * the session, then resets the channel, so nothing from the old connection is left behind.
 */
package dev.nortavo.voicemessages.client

import dev.nortavo.voicemessages.client.channel.VoiceMessagesChannelClient
import dev.nortavo.voicemessages.client.channel.createChannelClient
import dev.nortavo.voicemessages.client.session.VoiceMessageSession

import su.plo.slib.api.logging.McLazyLogger
import su.plo.slib.api.logging.McLoggerFactory
import su.plo.voice.api.client.PlasmoVoiceClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

object VoiceMessagesClient {
    internal val logger: McLazyLogger = McLoggerFactory.createLogger("pv-addon-voice-messages")
    internal val scope = CoroutineScope(Dispatchers.Default + SupervisorJob())

    internal lateinit var addon: ClientVoiceMessagesAddon
    internal lateinit var voiceClient: PlasmoVoiceClient
    internal lateinit var channel: VoiceMessagesChannelClient

    @JvmStatic
    @Volatile
    var session: VoiceMessageSession? = null
    /**
     * Makes disconnect's close-and-clear of session exclusive with any other holder of this lock.
     */
    internal val sessionLock = Any()

    fun initialize(addon: ClientVoiceMessagesAddon, voiceClient: PlasmoVoiceClient) {
        this.addon = addon
        this.voiceClient = voiceClient
        this.channel = VoiceMessagesChannelClient(createChannelClient(modResource("channel")))
    }

    fun handshake() {
        // Launched so the UDP event callback returns without waiting for the server round trip.
        scope.launch {
            // A failed handshake or a protocol mismatch opens no session.
            val response = runCatching { channel.handshake() }
                .onFailure { logger.warn("Voice messages handshake failed", it) }
                .getOrNull() ?: return@launch
            synchronized(sessionLock) {
                session?.close()
                session = VoiceMessageSession(addon, voiceClient, channel, scope, response)
            }
        }
    }

    fun disconnect() =
        synchronized(sessionLock) {
            session?.close()
            session = null
            channel.reset()
        }
}
