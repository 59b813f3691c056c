/*
 * C5: a session's send encodes, encrypts and uploads the draft through the server plugin; the
 * message reaches the server chat, and a refusal or a timeout is a failure the player reads.
 */
package dev.nortavo.voicemessages.client.session

import dev.nortavo.voicemessages.api.VoiceMessagesAPIProvider
import dev.nortavo.voicemessages.channel.codec.SendFailure
import dev.nortavo.voicemessages.client.ClientHost.await
import dev.nortavo.voicemessages.client.ClientHost.connected
import dev.nortavo.voicemessages.client.ClientHost.record
import dev.nortavo.voicemessages.client.ClientHost.tone
import dev.nortavo.voicemessages.client.VoiceMessagesClient
import dev.nortavo.voicemessages.integration.paper.VOICE_MESSAGE_PLACEHOLDER
import kotlinx.coroutines.test.runTest
import net.minecraft.network.chat.Component
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import stubs.bridge.PluginMessageLink
import stubs.minecraft.ClientChat
import stubs.plasmo.StubVoiceClient
import java.time.Duration
import java.util.UUID
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

class SendTest {
    @Test
    fun `a sent draft is said in the server chat by the player`() = connected { server, session ->
        val draft = record(session, List(100) { tone() })
        draft.trimStartTo(10)
        draft.trimEndTo(60)
        val sent = CountDownLatch(1)
        session.send(session.target!!) { sent.countDown() }

        assertTrue(sent.await(10, TimeUnit.SECONDS))
        assertNull(session.recorder.draft)
        val id = UUID.fromString(VOICE_MESSAGE_PLACEHOLDER.find(server.paper.chat.single())!!.groupValues[1])
        val stored = VoiceMessagesAPIProvider.getInstance().messageStorage.getById(id).get()!!
        assertEquals(Duration.ofSeconds(1), stored.duration)
    }

    @Test
    fun `a refusal from the server is said in the player's chat and keeps the draft`() = connected { server, session ->
        record(session, List(20) { tone() })
        val shown = ClientChat.lines.size
        session.send(SendTarget(ClientSender("whisper", Component.literal("Whisper"), null), "Alex")) {}

        await("the refusal in chat") { ClientChat.lines.size > shown }
        assertEquals("Voice message not sent: you may not send it there. ", ClientChat.lines.last().getString())
        assertNotNull(session.recorder.draft)
        assertEquals(emptyList<String>(), server.paper.chat)
        val withMessage = failureText(SendFailure.BAD_ARGUMENTS, "Alex is offline").getString()
        assertEquals("Voice message not sent: check the arguments. Alex is offline", withMessage)
    }

    @Test
    fun `an upload the server does not answer in time fails`() = connected { _, session ->
        val draft = record(session, List(20) { tone() })
        val toServer = PluginMessageLink.toServer
        PluginMessageLink.toServer = null
        try {
            val uploader = VoiceMessageUploader(StubVoiceClient, VoiceMessagesClient.channel)
            runTest { assertEquals(UploadResult.Failed(SendFailure.INTERNAL, ""), uploader.upload(draft, session.target!!)) }
        } finally {
            PluginMessageLink.toServer = toServer
        }
    }
}
