/*
 * An upload that the server does not answer in time is a failure, not an error (the send
 * through the server plugin is tested from the send button, in SenderMenuTest).
 */
package dev.nortavo.voicemessages.client.session

import dev.nortavo.voicemessages.channel.codec.SendFailure
import dev.nortavo.voicemessages.client.ClientHost.connected
import dev.nortavo.voicemessages.client.ClientHost.record
import dev.nortavo.voicemessages.client.ClientHost.tone
import dev.nortavo.voicemessages.client.VoiceMessagesClient
import kotlinx.coroutines.test.runTest
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import stubs.bridge.PluginMessageLink
import stubs.plasmo.StubVoiceClient

class SendTest {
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
