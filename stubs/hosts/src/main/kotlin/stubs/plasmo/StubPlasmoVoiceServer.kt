/*
 * Stand-in for the Plasmo Voice server plugin: a Paper plugin ("PlasmoVoice") that loads server
 * addons, decodes Opus through concentus, encrypts voice data with an AES key, and carries plugin
 * messages between the players and the channel handlers. The player who joined last is the one the
 * client of stubs.bridge.PluginMessageLink plays when it connects: it is handed the AES key, its
 * messages reach the handler registered for their channel, and the replies go to
 * PluginMessageLink.toClient.
 */
package stubs.plasmo

import org.bukkit.entity.Player
import org.bukkit.event.EventHandler
import org.bukkit.event.Listener
import org.bukkit.event.player.PlayerJoinEvent
import org.bukkit.event.player.PlayerQuitEvent
import org.bukkit.plugin.java.JavaPlugin
import stubs.bridge.PluginMessageLink
import su.plo.slib.api.server.McServerLib
import su.plo.slib.api.server.channel.McServerChannelHandler
import su.plo.slib.api.server.channel.McServerChannelManager
import su.plo.slib.api.server.entity.player.McServerPlayer
import su.plo.voice.api.addon.AddonLoaderScope
import su.plo.voice.api.audio.codec.AudioDecoder
import su.plo.voice.api.encryption.Encryption
import su.plo.voice.api.server.PlasmoVoiceServer
import su.plo.voice.api.server.config.ServerConfig
import java.util.concurrent.ConcurrentHashMap

/** Add it to the Paper stand-in as "PlasmoVoice"; [mtuSize] is its voice setting of that name. */
class StubPlasmoVoiceServer(private val mtuSize: Int = 1024) :
    JavaPlugin(), PlasmoVoiceServer, McServerLib, McServerChannelManager, Listener {

    private val handlers = ConcurrentHashMap<String, McServerChannelHandler>()
    private val players = ConcurrentHashMap<String, McServerPlayer>()

    /** The loader addons are handed to while this plugin is enabled. */
    val addonsLoader: StubAddonsLoader = StubAddonsLoader(this, AddonLoaderScope.SERVER, StubEventBus())

    override val config: ServerConfig = object : ServerConfig {
        override fun voice(): ServerConfig.Voice = object : ServerConfig.Voice {
            override fun mtuSize(): Int = mtuSize
        }
    }

    override val defaultEncryption: AesEncryption = AesEncryption(AesEncryption.generateKey())

    override val minecraftServer: McServerLib get() = this

    override val channelManager: McServerChannelManager get() = this

    override fun createOpusDecoder(stereo: Boolean): AudioDecoder {
        require(!stereo) { "Only mono is supported" }
        return OpusAudioDecoder()
    }

    override fun onEnable() {
        server.pluginManager.registerEvents(this, this)
        running = this
    }

    override fun onDisable() {
        addonsLoader.loaded.toList().forEach(addonsLoader::unload)
        running = null
    }

    override fun registerChannelHandler(channel: String, handler: McServerChannelHandler) {
        handlers[channel] = handler
    }

    override fun unregisterChannelHandler(channel: String, handler: McServerChannelHandler) {
        handlers.remove(channel, handler)
    }

    @EventHandler
    fun onJoin(event: PlayerJoinEvent) {
        val player = ServerPlayer(event.player)
        players[player.name] = player
        PluginMessageLink.toServer = { name, channel, data ->
            players[name]?.let { handlers[channel]?.receive(it, data) }
        }
        PluginMessageLink.voiceConnection = PluginMessageLink.VoiceConnection(player.name, defaultEncryption.key)
    }

    @EventHandler
    fun onQuit(event: PlayerQuitEvent) {
        players.remove(event.player.name)
        if (PluginMessageLink.voiceConnection?.playerName == event.player.name) {
            PluginMessageLink.voiceConnection = null
        }
    }

    /** slib's view of a Paper player; its plugin messages go to the connected client. */
    private class ServerPlayer(private val player: Player) : McServerPlayer {
        override val name: String get() = player.name

        override fun hasPermission(permission: String): Boolean = player.hasPermission(permission)

        override fun sendPacket(channel: String, data: ByteArray) {
            PluginMessageLink.toClient?.invoke(channel, data)
        }
    }

    companion object {
        /** The enabled voice server, if any. */
        @Volatile
        var running: StubPlasmoVoiceServer? = null
            private set
    }
}
