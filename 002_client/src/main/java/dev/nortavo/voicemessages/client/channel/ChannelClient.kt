/*
 * Creates channel clients and registers each one with the mod's client channel manager, so
 * messages on that key reach it. Requests default to a five-second timeout.
 */
package dev.nortavo.voicemessages.client.channel

import net.minecraft.resources.Identifier

import su.plo.slib.mod.channel.ModClientChannelManager
import kotlin.time.Duration.Companion.seconds

private val clientChannelManager = ModClientChannelManager.INSTANCE

internal val DEFAULT_TIMEOUT = 5.seconds

internal fun createChannelClient(channelKey: Identifier): ChannelClient {
    val client = ChannelClient(channelKey)
    clientChannelManager.registerHandler(channelKey, client)
    return client
}
