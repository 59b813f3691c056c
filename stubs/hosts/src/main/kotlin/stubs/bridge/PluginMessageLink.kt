/*
 * The wire between the Paper stand-in and the Minecraft client stand-in in one process: plugin
 * messages of the one connected player, and the voice connection details the server hands the
 * client. Only JDK and Kotlin types cross it, so both sides may sit in different class loaders; this
 * package is always loaded by the application class loader.
 */
package stubs.bridge

object PluginMessageLink {
    /** Set by the server stand-in: delivers a plugin message from [player] on [channel]. */
    @Volatile
    var toServer: ((player: String, channel: String, data: ByteArray) -> Unit)? = null

    /** Set by the client stand-in: delivers a plugin message from the server on [channel]. */
    @Volatile
    var toClient: ((channel: String, data: ByteArray) -> Unit)? = null

    /**
     * Set by the server stand-in when a player joins: the player's name and the AES key of the
     * server's voice encryption, which the client uses for what it sends.
     */
    @Volatile
    var voiceConnection: VoiceConnection? = null

    class VoiceConnection(val playerName: String, val encryptionKey: ByteArray)
}
