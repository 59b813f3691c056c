/*
 * Sends one upload chunk as an acknowledged request, keyed by a new random request id in the
 * client's pending table. It waits up to the given timeout for reply bytes and decodes them as a
 * SendResponse. The pending entry and its channel are always released afterwards.
 */
package dev.nortavo.voicemessages.client.channel

import dev.nortavo.voicemessages.channel.codec.ChannelMessageRequest
import dev.nortavo.voicemessages.channel.codec.ClientRequest
import dev.nortavo.voicemessages.channel.codec.SendResponse
import dev.nortavo.voicemessages.channel.codec.UploadRequest
import dev.nortavo.voicemessages.channel.codec.channelMsgPack
import kotlin.time.Duration
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.channels.Channel
import java.util.UUID

class UploadClientRequest(
    private val client: ChannelClient,
    private val channel: String,
    private val timeout: Duration,
) : ClientRequest<UploadRequest, SendResponse> {
    override suspend fun invoke(request: UploadRequest): SendResponse {
        val requestId = UUID.randomUUID().toString()
        // Capacity one lets a reply that arrives early sit in the channel until receive takes it.
        val response = Channel<ByteArray>(capacity = 1)
        client.pending[requestId] = response

        try {
            client.send(
                ChannelMessageRequest(
                    channel = channel,
                    requestId = requestId,
                    payload = channelMsgPack.encodeToByteArray(UploadRequest.serializer(), request),
                ),
            )
            return channelMsgPack.decodeFromByteArray(
                SendResponse.serializer(),
                withTimeout(timeout) { response.receive() },
            )
        } finally {
            // Removing the id first and then closing the channel leaves no stale entry in pending
            // after a failure.
            client.pending.remove(requestId)
            response.close()
        }
    }
}
