/*
 * Resolves sender arguments into a SendResponse through one request and reply. A random id keys a
 * one-slot reply channel in the client's pending table, and the encoded request carries that id
 * when sent. The caller gets back the reply decoded within the timeout, and the table entry is
 * removed on every exit path.
 */
package dev.nortavo.voicemessages.client.channel

import dev.nortavo.voicemessages.channel.codec.ChannelMessageRequest
import dev.nortavo.voicemessages.channel.codec.ClientRequest
import dev.nortavo.voicemessages.channel.codec.ResolveRequest
import dev.nortavo.voicemessages.channel.codec.SendResponse
import dev.nortavo.voicemessages.channel.codec.channelMsgPack
import kotlin.time.Duration
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.channels.Channel
import java.util.UUID

class ResolveClientRequest(
    private val client: ChannelClient,
    private val channel: String,
    private val timeout: Duration,
) : ClientRequest<ResolveRequest, SendResponse> {
    override suspend fun invoke(request: ResolveRequest): SendResponse {
        // A new UUID per call keeps concurrent resolves from colliding in pending.
        val requestId = UUID.randomUUID().toString()
        val response = Channel<ByteArray>(capacity = 1)
        client.pending[requestId] = response

        try {
            client.send(
                ChannelMessageRequest(
                    channel = channel,
                    requestId = requestId,
                    payload = channelMsgPack.encodeToByteArray(ResolveRequest.serializer(), request),
                ),
            )
            return channelMsgPack.decodeFromByteArray(
                SendResponse.serializer(),
                withTimeout(timeout) { response.receive() },
            )
        } finally {
            // Closing the channel after removal ends its use once this call returns or throws.
            client.pending.remove(requestId)
            response.close()
        }
    }
}
