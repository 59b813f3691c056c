/*
 * Routes plugin-channel messages from players to per-route handlers and sends replies back.
 * `receive` decodes the outer request, finds the route's queue and enqueues without blocking. One
 * coroutine per route drains its queue in order, so a route's handler never runs concurrently with
 * itself. `registerRequestHandler` adds typed decoding and a reply. `shutdown` stops every drainer
 * and empties the route table.
 */
package dev.nortavo.voicemessages.channel.server

import dev.nortavo.voicemessages.channel.codec.ChannelMessage
import dev.nortavo.voicemessages.channel.codec.ChannelMessageRequest
import dev.nortavo.voicemessages.channel.codec.ClientRequestHandler
import dev.nortavo.voicemessages.channel.codec.channelMsgPack
import su.plo.slib.api.logging.McLoggerFactory
import su.plo.slib.api.server.channel.McServerChannelHandler
import su.plo.slib.api.server.channel.McServerChannelManager
import su.plo.slib.api.server.entity.player.McServerPlayer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.serialization.decodeFromByteArray
import kotlinx.serialization.encodeToByteArray
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap

public class ChannelServer(public val channelKey: String) : McServerChannelHandler {

    /**
     * `putIfAbsent` on this concurrent map makes a duplicate route registration fail atomically.
     */
    private val routes: MutableMap<String, Channel<ReceivedMessage>> = ConcurrentHashMap()
    /**
     * With a `SupervisorJob`, one drainer failing does not cancel the others.
     */
    private val scope: CoroutineScope = CoroutineScope(Dispatchers.Default + SupervisorJob())

    public class ReceivedMessage(
        public val player: McServerPlayer,
        public val requestId: String?,
        public val payload: ByteArray
    )

    public inline fun <reified Request : Any, reified Response : Any> registerRequestHandler(
        route: String, handler: ClientRequestHandler<Request, Response>
    ) {
        this.registerHandler(route) { message ->
            val player = message.player
            val request = channelMsgPack.decodeFromByteArray<Request>(message.payload)

            // A null result from the handler means no reply is sent.
            val response = handler.invoke(player, request) ?: return@registerHandler

            // Messages without a request id still run the handler but get no response.
            val requestId = message.requestId ?: return@registerHandler
            player.sendResponse(this.channelKey, requestId, response)
        }
    }

    public fun registerHandler(route: String, handler: suspend (ReceivedMessage) -> Unit) {
        // Each route gets its own bounded queue, drained sequentially by a single coroutine
        val channel = Channel<ReceivedMessage>(Channel.BUFFERED)
        val previous = this.routes.putIfAbsent(route, channel)
        // On a duplicate route this throws, the new queue is discarded, and no coroutine is
        // launched.
        require(previous == null) { "Route $route is already registered" }

        this.scope.launch {
            for (message in channel) {
                try {
                    handler(message)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Throwable) {
                    logger.error("Failed to handle \"$route\" from ${message.player.name}", e)
                }
            }
        }
    }

    override fun receive(player: McServerPlayer, data: ByteArray) {
        val message = try {
            channelMsgPack.decodeFromByteArray<ChannelMessageRequest>(data)
        } catch (e: Throwable) {
            logger.warn("Failed to decode a message from ${player.name}", e)
            return
        }

        // Messages for unregistered routes are dropped silently.
        val channel = this.routes[message.channel] ?: return
        // `trySend` never suspends; if the buffer is full or the queue is closed, the message is
        // lost.
        channel.trySend(ReceivedMessage(player, message.requestId, message.payload))
    }

    public fun shutdown() {
        this.scope.cancel()
        this.routes.values.forEach(Channel<*>::close)
        this.routes.clear()
    }

    private companion object {

        val logger = McLoggerFactory.createLogger("ChannelServer")
    }
}

/**
 * The server replies on the same key it is registered under.
 */
public fun createChannelServer(channelKey: String, channelManager: McServerChannelManager): ChannelServer {
    return ChannelServer(channelKey).also { server ->
        channelManager.registerChannelHandler(channelKey, server)
    }
}

@PublishedApi
internal inline fun <reified Response : Any> McServerPlayer.sendResponse(
    channelKey: String,
    requestId: String,
    response: Response
) {
    // The response is encoded, then wrapped with the request id in a `ChannelMessage` and encoded
    // again.
    this.sendPacket(
        channel = channelKey,
        data = channelMsgPack.encodeToByteArray(ChannelMessage(requestId, channelMsgPack.encodeToByteArray(response)))
    )
}
