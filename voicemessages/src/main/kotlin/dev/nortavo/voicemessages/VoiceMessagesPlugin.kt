/*
 * The Paper plugin (named in plugin.yml): it has Plasmo Voice load the server addon, and runs the
 * DiscordSRV bridge, while the plugin is enabled.
 */
package dev.nortavo.voicemessages

import dev.nortavo.voicemessages.integration.discordsrv.DiscordSrvIntegration
import org.bukkit.plugin.java.JavaPlugin
import su.plo.voice.api.server.PlasmoVoiceServer

class VoiceMessagesPlugin : JavaPlugin() {
    private var addon: VoiceMessagesAddon? = null
    private var discordSrv: DiscordSrvIntegration? = null

    override fun onEnable() {
        val addon = VoiceMessagesAddon(this).also(PlasmoVoiceServer.getAddonsLoader()::load)
        this.addon = addon
        discordSrv = DiscordSrvIntegration(name) { addon.config.discordSrvVoiceMessageLabel }.also { it.load() }
    }

    override fun onDisable() {
        discordSrv?.unload()
        discordSrv = null
        addon?.let(PlasmoVoiceServer.getAddonsLoader()::unload)
        addon = null
    }
}
