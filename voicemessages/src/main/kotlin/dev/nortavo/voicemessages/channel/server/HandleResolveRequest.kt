/*
 * Decodes a resolve request from a player's channel payload, runs the supplied handler and sends
 * back its response to that player over the server's channel.
 */
package dev.nortavo.voicemessages.channel.server

import dev.nortavo.voicemessages.channel.codec.ChannelMessage
import dev.nortavo.voicemessages.channel.codec.ClientRequestHandler
import dev.nortavo.voicemessages.channel.codec.ResolveRequest
import dev.nortavo.voicemessages.channel.codec.SendResponse
import dev.nortavo.voicemessages.channel.codec.channelMsgPack
import kotlinx.serialization.decodeFromByteArray
import kotlinx.serialization.encodeToByteArray

internal suspend fun handleResolveRequest(
    handler: ClientRequestHandler<ResolveRequest, SendResponse>,
    channelServer: ChannelServer,
    message: ChannelServer.ReceivedMessage,
) {
    val player = message.player
    val request = channelMsgPack.decodeFromByteArray<ResolveRequest>(message.payload)
    // The handler is invoked before the request id is checked, so it also runs for messages that
    // expect no reply; a null response sends nothing.
    val response = handler(player, request) ?: return
    // Messages without a request id expect no reply
    val requestId = message.requestId ?: return
    // The response is encoded first, then wrapped with the request id in an envelope that is
    // encoded again.
    player.sendPacket(
        channelServer.channelKey,
        channelMsgPack.encodeToByteArray(
            ChannelMessage(requestId, channelMsgPack.encodeToByteArray(response)),
        ),
    )
}
