/*
 * Decodes a suggest request from a player's channel payload, hands it to the supplied handler and
 * returns any response to the same player on the server's channel.
 */
package dev.nortavo.voicemessages.channel.server

import dev.nortavo.voicemessages.channel.codec.ChannelMessage
import dev.nortavo.voicemessages.channel.codec.ClientRequestHandler
import dev.nortavo.voicemessages.channel.codec.SuggestRequest
import dev.nortavo.voicemessages.channel.codec.SuggestResponse
import dev.nortavo.voicemessages.channel.codec.channelMsgPack
import kotlinx.serialization.decodeFromByteArray
import kotlinx.serialization.encodeToByteArray

internal suspend fun handleSuggestRequest(
    handler: ClientRequestHandler<SuggestRequest, SuggestResponse>,
    channelServer: ChannelServer,
    message: ChannelServer.ReceivedMessage,
) {
    val player = message.player
    // A payload that is not a valid encoded request makes decoding throw before the handler is
    // reached.
    val request = channelMsgPack.decodeFromByteArray<SuggestRequest>(message.payload)
    val response = handler(player, request) ?: return
    // Messages without a request id expect no reply
    val requestId = message.requestId ?: return
    // The reply carries the incoming request id and the separately encoded response inside one
    // encoded envelope.
    player.sendPacket(
        channelServer.channelKey,
        channelMsgPack.encodeToByteArray(
            ChannelMessage(requestId, channelMsgPack.encodeToByteArray(response)),
        ),
    )
}
