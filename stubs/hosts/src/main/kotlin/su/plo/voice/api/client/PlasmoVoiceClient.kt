/*
 * Stand-in for Plasmo Voice's client API (not served by any registry): the voice client an addon is
 * injected with, its addon loader, the voice server it is connected to, the microphone capture's
 * server mute, the voice config switches, loopback sources that play samples back to the player, and
 * an Opus encoder. `stubs.plasmo.StubVoiceClient` is the one instance and plays its host.
 */
package su.plo.voice.api.client

import stubs.plasmo.StubVoiceClient
import su.plo.voice.api.addon.AddonsLoader
import su.plo.voice.api.audio.codec.AudioEncoder
import su.plo.voice.api.encryption.Encryption
import su.plo.voice.api.event.EventBus
import java.util.Optional

interface PlasmoVoiceClient {
    val eventBus: EventBus

    /** The voice server while a voice connection is open, empty otherwise. */
    val serverInfo: Optional<ServerInfo>

    val audioCapture: ClientAudioCapture

    val config: ClientConfig

    val sourceManager: ClientSourceManager

    /** A new Opus encoder for 20 ms mono frames at 48 kHz. */
    fun createOpusEncoder(): AudioEncoder

    companion object {
        /** The loader that client addons are handed to. */
        @JvmStatic
        fun getAddonsLoader(): AddonsLoader = StubVoiceClient.addonsLoader
    }
}

/** The voice server of the open voice connection, with the encryption of what is sent to it. */
class ServerInfo(val encryption: Encryption)

interface ClientAudioCapture {
    /** Whether the server has muted this player's microphone. */
    val isServerMuted: Boolean
}

interface ClientConfig {
    val voice: Voice

    interface Voice {
        /** Voice chat switched off by the player. */
        val disabled: ConfigEntry<Boolean>

        /** Microphone switched off by the player. */
        val microphoneDisabled: ConfigEntry<Boolean>
    }
}

/** One setting of the client config. */
class ConfigEntry<T>(@Volatile private var value: T) {
    fun value(): T = value

    fun set(value: T) {
        this.value = value
    }
}

interface ClientSourceManager {
    /** A source that plays what is written to it back to this player; [stereo] for a stereo source. */
    fun createLoopbackSource(stereo: Boolean): LoopbackSource
}

interface LoopbackSource {
    /** Opens the source; [stereo] for samples that carry two channels. */
    fun initialize(stereo: Boolean)

    /** Plays one frame of 16-bit samples. */
    fun write(samples: ShortArray)

    fun close()
}
