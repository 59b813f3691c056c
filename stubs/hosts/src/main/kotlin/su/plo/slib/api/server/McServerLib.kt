/*
 * Stand-in for slib's Minecraft server (not served by any registry): its plugin channels.
 */
package su.plo.slib.api.server

import su.plo.slib.api.server.channel.McServerChannelManager

interface McServerLib {
    val channelManager: McServerChannelManager
}
