/*
 * Stand-in for slib's server plugin channels (not served by any registry): a handler per channel
 * key receives the plugin messages players send on it.
 */
package su.plo.slib.api.server.channel

import su.plo.slib.api.server.entity.player.McServerPlayer

fun interface McServerChannelHandler {
    /** Called with each plugin message [player] sends on the handler's channel. */
    fun receive(player: McServerPlayer, data: ByteArray)
}

interface McServerChannelManager {
    fun registerChannelHandler(channel: String, handler: McServerChannelHandler)

    fun unregisterChannelHandler(channel: String, handler: McServerChannelHandler)
}
