/*
 * Asks the server for command suggestions in a single round trip. The request is encoded, tagged
 * with a fresh id that is entered into the client's pending table, and sent. Then up to one
 * timeout is spent waiting for reply bytes, which are decoded as a SuggestResponse.
 */
package dev.nortavo.voicemessages.client.channel

import dev.nortavo.voicemessages.channel.codec.ChannelMessageRequest
import dev.nortavo.voicemessages.channel.codec.ClientRequest
import dev.nortavo.voicemessages.channel.codec.SuggestRequest
import dev.nortavo.voicemessages.channel.codec.SuggestResponse
import dev.nortavo.voicemessages.channel.codec.channelMsgPack
import kotlin.time.Duration
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.channels.Channel
import java.util.UUID

class SuggestClientRequest(
    private val client: ChannelClient,
    private val channel: String,
    private val timeout: Duration,
) : ClientRequest<SuggestRequest, SuggestResponse> {
    override suspend fun invoke(request: SuggestRequest): SuggestResponse {
        val requestId = UUID.randomUUID().toString()
        val response = Channel<ByteArray>(capacity = 1)
        // The entry goes in before send, so no reply can find the table without it.
        client.pending[requestId] = response

        try {
            client.send(
                ChannelMessageRequest(
                    channel = channel,
                    requestId = requestId,
                    payload = channelMsgPack.encodeToByteArray(SuggestRequest.serializer(), request),
                ),
            )
            return channelMsgPack.decodeFromByteArray(
                SuggestResponse.serializer(),
                withTimeout(timeout) { response.receive() },
            )
        } finally {
            // Cleanup happens even when decoding the reply throws.
            client.pending.remove(requestId)
            response.close()
        }
    }
}
