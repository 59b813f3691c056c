/*
 * Decodes a handshake request from a player's channel payload, passes it to the supplied handler
 * and sends any response back to that player on the server's channel.
 */
package dev.nortavo.voicemessages.channel.server

import dev.nortavo.voicemessages.channel.codec.ChannelMessage
import dev.nortavo.voicemessages.channel.codec.ClientRequestHandler
import dev.nortavo.voicemessages.channel.codec.HandshakeRequest
import dev.nortavo.voicemessages.channel.codec.HandshakeResponse
import dev.nortavo.voicemessages.channel.codec.channelMsgPack
import kotlinx.serialization.decodeFromByteArray
import kotlinx.serialization.encodeToByteArray

internal suspend fun handleHandshakeRequest(
    handler: ClientRequestHandler<HandshakeRequest, HandshakeResponse>,
    channelServer: ChannelServer,
    message: ChannelServer.ReceivedMessage,
) {
    val player = message.player
    val request = channelMsgPack.decodeFromByteArray<HandshakeRequest>(message.payload)
    // The handler runs even when no reply is expected, so its side effects always happen; a null
    // result sends nothing.
    val response = handler(player, request) ?: return
    // Messages without a request id expect no reply
    val requestId = message.requestId ?: return
    // The response is encoded on its own, then wrapped with the request id in an outer envelope so
    // the client can match it to its request.
    player.sendPacket(
        channelServer.channelKey,
        channelMsgPack.encodeToByteArray(
            ChannelMessage(requestId, channelMsgPack.encodeToByteArray(response)),
        ),
    )
}
