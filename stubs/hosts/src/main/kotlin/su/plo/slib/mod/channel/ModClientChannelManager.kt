/*
 * Stand-in for slib's client plugin channel manager (not served by any registry): handlers by channel
 * key for what the server sends, and sending to the server. It runs over
 * `stubs.bridge.PluginMessageLink` as the player whose voice connection the client opened.
 */
package su.plo.slib.mod.channel

import net.minecraft.resources.Identifier
import stubs.bridge.PluginMessageLink
import java.util.concurrent.ConcurrentHashMap

/** Receives the plugin messages of one channel. */
fun interface ClientChannelHandler {
    fun receive(data: ByteArray)
}

class ModClientChannelManager private constructor() {
    private val handlers = ConcurrentHashMap<Identifier, ClientChannelHandler>()

    /** The player the client plays, set while its voice connection is open. */
    @Volatile
    internal var player: String? = null

    fun registerHandler(channelKey: Identifier, handler: ClientChannelHandler) {
        handlers[channelKey] = handler
    }

    /** Sends [data] to the server on [channelKey]; dropped while not connected. */
    fun send(channelKey: Identifier, data: ByteArray) {
        val player = player ?: return
        PluginMessageLink.toServer?.invoke(player, channelKey.toString(), data)
    }

    /** Hands a message from the server to the handler of [channel], if there is one. */
    internal fun receive(channel: String, data: ByteArray) {
        handlers[Identifier.parse(channel)]?.receive(data)
    }

    companion object {
        @JvmField
        val INSTANCE: ModClientChannelManager = ModClientChannelManager()
    }
}
