/*
 * Creates channel clients and registers each one with the mod's client channel manager, so
 * messages on that key reach it. Requests default to a five-second timeout.
 * A ChannelClient sends requests on its key and hands each reply from the server to the request
 * waiting for it in the pending table.
 */
package dev.nortavo.voicemessages.client.channel

import dev.nortavo.voicemessages.channel.codec.ChannelMessage
import dev.nortavo.voicemessages.channel.codec.ChannelMessageRequest
import dev.nortavo.voicemessages.channel.codec.channelMsgPack
import kotlinx.coroutines.channels.Channel
import net.minecraft.resources.Identifier
import su.plo.slib.mod.channel.ClientChannelHandler
import java.util.concurrent.ConcurrentHashMap

import su.plo.slib.mod.channel.ModClientChannelManager
import kotlin.time.Duration.Companion.seconds

private val clientChannelManager = ModClientChannelManager.INSTANCE

internal val DEFAULT_TIMEOUT = 5.seconds

internal fun createChannelClient(channelKey: Identifier): ChannelClient {
    val client = ChannelClient(channelKey)
    clientChannelManager.registerHandler(channelKey, client)
    return client
}

/** One plugin channel to the server: requests out, replies in by request id. */
class ChannelClient(private val channelKey: Identifier) : ClientChannelHandler {
    /** The reply slot of every request waiting for an answer, by request id. */
    val pending: MutableMap<String, Channel<ByteArray>> = ConcurrentHashMap()

    /** Decodes a reply from the server and hands its payload to the request that waits for it. */
    override fun receive(data: ByteArray) {
        val message = channelMsgPack.decodeFromByteArray(ChannelMessage.serializer(), data)
        pending[message.requestId]?.trySend(message.payload)
    }

    /** Encodes [request] and sends it to the server on this channel's key. */
    fun send(request: ChannelMessageRequest) {
        val data = channelMsgPack.encodeToByteArray(ChannelMessageRequest.serializer(), request)
        clientChannelManager.send(channelKey, data)
    }

    /** Closes every pending request's reply slot, so those requests fail, and forgets them. */
    fun reset() {
        pending.keys.toList().forEach { pending.remove(it)?.close() }
    }
}
