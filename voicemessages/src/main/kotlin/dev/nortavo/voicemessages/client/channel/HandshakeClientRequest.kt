/*
 * Makes one handshake round trip. It registers a one-slot reply channel under a fresh request id
 * in the client's pending table and sends the encoded request tagged with that id. It then decodes
 * the first bytes received within the timeout as a HandshakeResponse, and cleans up the table
 * entry however the call ends.
 */
package dev.nortavo.voicemessages.client.channel

import dev.nortavo.voicemessages.channel.codec.ChannelMessageRequest
import dev.nortavo.voicemessages.channel.codec.ClientRequest
import dev.nortavo.voicemessages.channel.codec.HandshakeRequest
import dev.nortavo.voicemessages.channel.codec.HandshakeResponse
import dev.nortavo.voicemessages.channel.codec.channelMsgPack
import kotlin.time.Duration
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.channels.Channel
import java.util.UUID

class HandshakeClientRequest(
    private val client: ChannelClient,
    private val channel: String,
    private val timeout: Duration,
) : ClientRequest<HandshakeRequest, HandshakeResponse> {
    override suspend fun invoke(request: HandshakeRequest): HandshakeResponse {
        val requestId = UUID.randomUUID().toString()
        // A single buffered slot holds one reply even if it arrives before receive starts.
        val response = Channel<ByteArray>(capacity = 1)
        // Registered before sending, so the entry already exists however fast the reply comes
        // back.
        client.pending[requestId] = response

        try {
            client.send(
                ChannelMessageRequest(
                    channel = channel,
                    requestId = requestId,
                    payload = channelMsgPack.encodeToByteArray(HandshakeRequest.serializer(), request),
                ),
            )
            return channelMsgPack.decodeFromByteArray(
                HandshakeResponse.serializer(),
                withTimeout(timeout) { response.receive() },
            )
        } finally {
            // Runs on success, timeout or decode failure, so a pending entry never outlives its
            // call.
            client.pending.remove(requestId)
            response.close()
        }
    }
}
