/*
 * Decodes an upload request from a player's channel payload, passes it to the supplied handler and
 * returns any response to that player on the server's channel.
 */
package dev.nortavo.voicemessages.channel.server

import dev.nortavo.voicemessages.channel.codec.ChannelMessage
import dev.nortavo.voicemessages.channel.codec.ClientRequestHandler
import dev.nortavo.voicemessages.channel.codec.SendResponse
import dev.nortavo.voicemessages.channel.codec.UploadRequest
import dev.nortavo.voicemessages.channel.codec.channelMsgPack
import kotlinx.serialization.decodeFromByteArray
import kotlinx.serialization.encodeToByteArray

internal suspend fun handleUploadRequest(
    handler: ClientRequestHandler<UploadRequest, SendResponse>,
    channelServer: ChannelServer,
    message: ChannelServer.ReceivedMessage,
) {
    val player = message.player
    // A malformed payload makes decoding throw, so the handler never sees it and no reply is sent.
    val request = channelMsgPack.decodeFromByteArray<UploadRequest>(message.payload)
    val response = handler(player, request) ?: return
    // Messages without a request id expect no reply
    val requestId = message.requestId ?: return
    // The reply reuses the incoming request id and nests the separately encoded response inside
    // the encoded envelope.
    player.sendPacket(
        channelServer.channelKey,
        channelMsgPack.encodeToByteArray(
            ChannelMessage(requestId, channelMsgPack.encodeToByteArray(response)),
        ),
    )
}
