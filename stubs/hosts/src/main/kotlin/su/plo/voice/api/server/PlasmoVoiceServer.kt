/*
 * Stand-in for Plasmo Voice's server API (not served by any registry): what a server addon reaches
 * through its injected voice server, and the static addons loader a plugin hands its addon to.
 */
package su.plo.voice.api.server

import stubs.plasmo.StubPlasmoVoiceServer
import su.plo.slib.api.server.McServerLib
import su.plo.voice.api.addon.AddonsLoader
import su.plo.voice.api.audio.codec.AudioDecoder
import su.plo.voice.api.encryption.Encryption
import su.plo.voice.api.server.config.ServerConfig

interface PlasmoVoiceServer {
    /** The voice server's settings; null until they are loaded. */
    val config: ServerConfig?

    /** The encryption of the voice data that players send. */
    val defaultEncryption: Encryption

    /** The Minecraft server the voice server runs in, with its plugin channels. */
    val minecraftServer: McServerLib

    /** A new Opus decoder for 48 kHz audio, mono unless [stereo]. */
    fun createOpusDecoder(stereo: Boolean): AudioDecoder

    companion object {
        /** The loader of the running voice server; throws while Plasmo Voice is not enabled. */
        @JvmStatic
        fun getAddonsLoader(): AddonsLoader =
            checkNotNull(StubPlasmoVoiceServer.running) { "Plasmo Voice is not enabled" }.addonsLoader
    }
}
