/*
 * The Plasmo Voice server addon: on start it reads the settings, creates the API with the sender
 * `default` and hands it to other plugins, and serves the voice-message channel; on shutdown it
 * undoes all of that.
 */
package dev.nortavo.voicemessages

import dev.nortavo.voicemessages.api.VoiceMessagesAPIProvider
import dev.nortavo.voicemessages.channel.server.ChannelServer
import dev.nortavo.voicemessages.channel.server.createChannelServer
import dev.nortavo.voicemessages.channel.server.registerVoiceMessagesHandler
import dev.nortavo.voicemessages.integration.paper.DefaultChatMessageSender
import org.bukkit.plugin.Plugin
import su.plo.slib.api.logging.McLoggerFactory
import su.plo.voice.api.addon.AddonInitializer
import su.plo.voice.api.addon.AddonLoaderScope
import su.plo.voice.api.addon.InjectPlasmoVoice
import su.plo.voice.api.addon.annotation.Addon
import su.plo.voice.api.server.PlasmoVoiceServer

/** The addon of [plugin], whose folder holds the settings. */
@Addon(
    id = "pv-addon-voice-messages",
    scope = AddonLoaderScope.SERVER,
    version = "1.0.0-beta.6",
    authors = ["Example Author"],
)
class VoiceMessagesAddon(private val plugin: Plugin) : AddonInitializer {
    @InjectPlasmoVoice
    lateinit var voiceServer: PlasmoVoiceServer

    /** The settings read on start. */
    lateinit var config: AddonConfig
        private set

    private var channelServer: ChannelServer? = null

    override fun onAddonInitialize() {
        config = AddonConfig.load(plugin.dataFolder)
        val api = AddonVoiceMessagesAPI(voiceServer, config.messageExpireAfter)
        api.messageSenderRegistry.register("default", DefaultChatMessageSender(plugin))
        VoiceMessagesAPIProvider.set(api)

        channelServer = createChannelServer(CHANNEL_KEY, voiceServer.minecraftServer.channelManager).also {
            it.registerVoiceMessagesHandler(voiceServer, api) { config }
        }
        logger.info("Voice messages addon started")
    }

    override fun onAddonShutdown() {
        channelServer?.let {
            voiceServer.minecraftServer.channelManager.unregisterChannelHandler(CHANNEL_KEY, it)
            it.shutdown()
        }
        channelServer = null
        VoiceMessagesAPIProvider.set(null)
    }

    companion object {
        /** The plugin channel of the protocol; the client's `modResource("channel")`. */
        const val CHANNEL_KEY = "pv_addon_voice_messages:channel"

        val logger = McLoggerFactory.createLogger("VoiceMessages")
    }
}
