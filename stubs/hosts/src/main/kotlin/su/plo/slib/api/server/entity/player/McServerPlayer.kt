/*
 * Stand-in for slib's server player (not served by any registry): a connected player with a name
 * and permissions, who can be sent plugin messages.
 */
package su.plo.slib.api.server.entity.player

interface McServerPlayer {
    val name: String

    fun hasPermission(permission: String): Boolean

    fun sendPacket(channel: String, data: ByteArray)
}
