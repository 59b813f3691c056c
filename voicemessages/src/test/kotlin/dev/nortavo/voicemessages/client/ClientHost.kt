/*
 * Test host of the client: the mod started once through the Fabric stand-in, connected to a fresh server
 * (the Paper and Plasmo Voice stand-ins with the plugin), sessions with chosen limits, microphone
 * frames, and waiting for the client's threads.
 */
package dev.nortavo.voicemessages.client

import dev.nortavo.voicemessages.TestServer
import dev.nortavo.voicemessages.channel.codec.HandshakeResponse
import dev.nortavo.voicemessages.channel.codec.SenderInfo
import dev.nortavo.voicemessages.client.session.VoiceMessageSession
import stubs.minecraft.ClientDriver
import stubs.plasmo.StubVoiceClient
import kotlin.math.PI
import kotlin.math.sin

object ClientHost {
    private val started by lazy { ClientDriver.start() }

    /**
     * Runs [test] with the client connected to a server started with [settings], where the player
     * may record with [senders]; it gets the session the handshake opened.
     */
    fun connected(
        vararg senders: String = arrayOf("default"),
        settings: String? = null,
        test: (TestServer, VoiceMessageSession) -> Unit,
    ) {
        started
        TestServer(*senders, settings = settings).use { server ->
            StubVoiceClient.connect()
            try {
                await("the handshake") { VoiceMessagesClient.session != null }
                test(server, VoiceMessagesClient.session!!)
            } finally {
                StubVoiceClient.disconnect()
            }
        }
    }

    /** Runs [test] with a session of the connected client that allows [maxDurationMs], then closes it. */
    fun withSession(maxDurationMs: Long = 60_000, test: (VoiceMessageSession) -> Unit) = connected { _, _ ->
        val handshake = HandshakeResponse(1, 1, 1024, maxDurationMs, listOf(SenderInfo("default", null, emptyList())))
        val session = VoiceMessageSession(
            VoiceMessagesClient.addon, StubVoiceClient, VoiceMessagesClient.channel, VoiceMessagesClient.scope, handshake,
        )
        try {
            test(session)
        } finally {
            session.close()
        }
    }

    /** A 440 Hz frame of [amplitude]. */
    fun tone(amplitude: Int = 8000) = ShortArray(960) { (amplitude * sin(2 * PI * 440 * it / 48_000)).toInt().toShort() }

    /** A frame whose every sample is [value], to tell frames apart. */
    fun frame(value: Int) = ShortArray(960) { value.toShort() }

    /** Records [frames] in [session] and returns the draft. */
    fun record(session: VoiceMessageSession, frames: List<ShortArray>) =
        session.startRecording().let { frames.forEach(StubVoiceClient::capture); session.recorder.stop()!! }

    /** Waits up to five seconds for [condition]. */
    fun await(what: String, condition: () -> Boolean) {
        val end = System.nanoTime() + 5_000_000_000
        while (!condition()) {
            check(System.nanoTime() < end) { "Timed out waiting for $what" }
            Thread.sleep(5)
        }
    }
}
