/*
 * The mod starts through its entrypoint, a voice connect shakes hands with the server plugin
 * and opens a session, a disconnect closes it, a failed job on the client's scope leaves later
 * handshakes working, and a server of other protocol versions gets none.
 */
package dev.nortavo.voicemessages.client

import dev.nortavo.voicemessages.channel.codec.ChannelMessage
import dev.nortavo.voicemessages.channel.codec.ChannelMessageRequest
import dev.nortavo.voicemessages.channel.codec.HandshakeResponse
import dev.nortavo.voicemessages.channel.codec.channelMsgPack
import dev.nortavo.voicemessages.client.ClientHost.await
import dev.nortavo.voicemessages.client.ClientHost.connected
import dev.nortavo.voicemessages.client.ClientHost.tone
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.decodeFromByteArray
import kotlinx.serialization.encodeToByteArray
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import stubs.bridge.PluginMessageLink
import stubs.plasmo.StubVoiceClient
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

class ClientStartTest {
    @Test
    fun `a voice connect opens a session with the server's senders and limits, a disconnect closes it, a failed job stops no later one, another protocol opens none`() =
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

            // A job that fails on the client's scope: the next connect still shakes hands.
            runBlocking { VoiceMessagesClient.scope.launch(CoroutineExceptionHandler { _, _ -> }) { error("failed") }.join() }
            StubVoiceClient.connect()
            await("the handshake after a failed job") { VoiceMessagesClient.session != null }
            StubVoiceClient.disconnect()

            // A server that speaks only protocol versions 2..3 answers the handshake: no session.
            val answered = CountDownLatch(1)
            PluginMessageLink.toServer = { _, channel, data ->
                val request = channelMsgPack.decodeFromByteArray<ChannelMessageRequest>(data)
                val response = channelMsgPack.encodeToByteArray(HandshakeResponse(2, 3, 1024, 60_000, emptyList()))
                PluginMessageLink.toClient!!(channel, channelMsgPack.encodeToByteArray(ChannelMessage(request.requestId!!, response)))
                answered.countDown()
            }
            StubVoiceClient.connect()
            assertTrue(answered.await(5, TimeUnit.SECONDS))
            Thread.sleep(200)
            assertNull(VoiceMessagesClient.session)
        }
}
