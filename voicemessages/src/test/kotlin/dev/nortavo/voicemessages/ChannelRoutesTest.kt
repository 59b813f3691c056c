/*
 * The server's start and the routes handshake, suggest and resolve, sent to the enabled plugin the
 * way the client sends them; and the rules of ChannelServer that every route rests on.
 */
package dev.nortavo.voicemessages

import dev.nortavo.voicemessages.api.VoiceMessagesAPIProvider
import dev.nortavo.voicemessages.channel.codec.ArgumentInfo
import dev.nortavo.voicemessages.channel.codec.HandshakeRequest
import dev.nortavo.voicemessages.channel.codec.HandshakeResponse
import dev.nortavo.voicemessages.channel.codec.PROTOCOL_VERSION
import dev.nortavo.voicemessages.channel.codec.ResolveRequest
import dev.nortavo.voicemessages.channel.codec.SendFailure
import dev.nortavo.voicemessages.channel.codec.SendResponse
import dev.nortavo.voicemessages.channel.codec.SenderInfo
import dev.nortavo.voicemessages.channel.codec.SuggestRequest
import dev.nortavo.voicemessages.channel.codec.SuggestResponse
import dev.nortavo.voicemessages.channel.codec.channelMsgPack
import dev.nortavo.voicemessages.channel.server.ChannelServer
import kotlinx.serialization.encodeToByteArray
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class ChannelRoutesTest {
    /**
     * Both protocol fields are 1, so this handshake offers protocol 1 and nothing else.
     */
    private val hello = HandshakeRequest(1, 1)

    @Test
    fun `the enabled plugin answers a handshake, and disabling it stops the channel and the API`() {
        TestServer("default").use { server ->
            val response = server.request<HandshakeRequest, HandshakeResponse>("handshake", hello)
            // Without settings the limits come back as 1024 and 60_000, and the only sender is
            // default, with no display name and no arguments.
            assertEquals(HandshakeResponse(1, PROTOCOL_VERSION, 1024, 60_000, listOf(SenderInfo("default", null, emptyList()))), response)

            // After disabling, a handshake with a request id gets no answer and the API provider
            // throws. Both the channel handler and the API instance are gone.
            server.paper.disable(server.plugin)
            server.send("handshake", channelMsgPack.encodeToByteArray(hello), "after")
            assertTrue(server.noReply())
            assertThrows<IllegalStateException> { VoiceMessagesAPIProvider.getInstance() }
        }
    }

    @Test
    fun `the handshake lists the senders the player may record with, with their settings`() {
        // The settings are one key=value per line: max-duration=2m comes back as 120_000 ms, and
        // max-chunk-bytes comes back as given.
        TestServer("whisper", settings = "max-duration=2m\nmax-chunk-bytes=900\n").use { server ->
            val response = server.request<HandshakeRequest, HandshakeResponse>("handshake", hello)
            // Display names travel as JSON text, so the sender's name and its target argument's
            // name are quoted JSON strings.
            val whisper = SenderInfo("whisper", "\"Whisper\"", listOf(ArgumentInfo("target", "\"Player\"")))
            // The list keeps default first, then whisper.
            assertEquals(listOf(SenderInfo("default", null, emptyList()), whisper), response.senders)
            assertEquals(120_000, response.maxDurationMs)
            assertEquals(900, response.maxChunkBytes)
        }
    }

    @Test
    fun `suggest completes the argument being typed`() {
        TestServer("whisper").use { server ->
            fun suggest(sender: String, arguments: String) =
                server.request<SuggestRequest, SuggestResponse>("suggest", SuggestRequest(sender, arguments))

            // The leading spaces make no word. wordStart is 2 (the last space at 1, plus 1) and no
            // word comes before it, so target completes "St" and the client replaces from index 2.
            assertEquals(SuggestResponse(2, listOf("Steve")), suggest("whisper", "  St"))
            // After the trailing space wordStart is 6 and one word is done. whisper has only
            // target, so no argument is found and the list is empty.
            assertEquals(SuggestResponse(6, emptyList()), suggest("whisper", "Steve "))
            // A second name is registered at runtime, through the live API, for a sender of the
            // same class.
            VoiceMessagesAPIProvider.getInstance().messageSenderRegistry.register("shout", WhisperSender())
            // For shout the list is empty, but the replace offset is still the word's start.
            assertEquals(SuggestResponse(2, emptyList()), suggest("shout", "St"))
        }
    }

    @Test
    fun `resolve accepts a target or says why not`() {
        TestServer("whisper", "nobody").use { server ->
            fun resolve(sender: String, arguments: String) =
                server.request<ResolveRequest, SendResponse>("resolve", ResolveRequest(sender, arguments))

            server.paper.join("Alex")
            // A whisper to an online player resolves to a SendResponse with every field at its
            // default: no failure and no message.
            assertEquals(SendResponse(), resolve("whisper", "Alex"))
            assertEquals(SendResponse(failure = SendFailure.NO_PERMISSION), resolve("shout", ""))
            assertEquals(SendResponse(failure = SendFailure.UNKNOWN_SENDER), resolve("nobody", ""))
            // The lone space splits into no words, so the first argument is reported missing.
            assertEquals(SendResponse(failure = SendFailure.BAD_ARGUMENTS, message = "Missing target"), resolve("whisper", " "))
            // Two words for one argument: the extra word is quoted back.
            assertEquals(SendResponse(failure = SendFailure.BAD_ARGUMENTS, message = "Too many arguments: x"), resolve("whisper", "Alex x"))
            // The argument's own IllegalArgumentException message reaches the client unchanged, as
            // the BAD_ARGUMENTS message.
            assertEquals(SendResponse(failure = SendFailure.BAD_ARGUMENTS, message = "Herobrine is offline"), resolve("whisper", "Herobrine"))
            // Naming PLAYER, the sending player, as the target is refused as NO_PERMISSION, not as
            // bad arguments.
            assertEquals(SendResponse(failure = SendFailure.NO_PERMISSION), resolve("whisper", PLAYER))
        }
    }

    @Test
    fun `the channel drops unknown routes and unnumbered requests, survives a failing handler and refuses a route twice`() {
        TestServer("default").use { server ->
            server.send("nope", channelMsgPack.encodeToByteArray(hello), "unknown")
            server.send("handshake", channelMsgPack.encodeToByteArray(hello), null)
            server.send("suggest", byteArrayOf(1, 2, 3), "broken")
            assertTrue(server.noReply())
            // The suggest request answers after its handler failed on the broken body, so the
            // channel keeps serving that route.
            server.request<SuggestRequest, SuggestResponse>("suggest", SuggestRequest("default", ""))
        }
        // A bare ChannelServer, outside the plugin, refuses a second handler for the same route
        // with IllegalArgumentException.
        val channel = ChannelServer("test:channel")
        channel.registerHandler("route") {}
        assertThrows<IllegalArgumentException> { channel.registerHandler("route") {} }
        channel.shutdown()
    }
}
