/*
 * C1: the mod starts through its entrypoint, a voice connect shakes hands with the server plugin
 * and opens a session, and a disconnect closes it.
 */
package dev.nortavo.voicemessages.client

import dev.nortavo.voicemessages.client.ClientHost.connected
import dev.nortavo.voicemessages.client.ClientHost.tone
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import stubs.plasmo.StubVoiceClient

class ClientStartTest {
    @Test
    fun `a voice connect opens a session with the server's senders and limits, a disconnect closes it`() =
        connected("default", "whisper", settings = "max-duration=30s\nmax-chunk-bytes=600\n") { _, session ->
            assertTrue(StubVoiceClient.addonsLoader.loaded.any { it is ClientVoiceMessagesAddon })
            val handshake = VoiceMessagesClient.channel.session!!
            assertEquals(600 to 30_000L, handshake.maxChunkBytes to handshake.maxDurationMs)
            assertEquals(listOf("default", "whisper"), session.senders.map { it.name })
            val whisper = session.senders[1]
            assertEquals("Whisper" to "<Player>", whisper.displayName.getString() to whisper.argumentsHint?.getString())
            assertEquals("default", session.target?.sender?.name)

            assertTrue(session.startRecording())
            StubVoiceClient.capture(tone())
            StubVoiceClient.disconnect()
            assertNull(VoiceMessagesClient.session)
            assertFalse(session.isActive)
        }
}
