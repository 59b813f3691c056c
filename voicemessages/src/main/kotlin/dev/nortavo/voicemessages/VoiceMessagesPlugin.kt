/*
 * The Paper plugin (named in plugin.yml): it has Plasmo Voice load the server addon while the
 * plugin is enabled.
 */
package dev.nortavo.voicemessages

import org.bukkit.plugin.java.JavaPlugin
import su.plo.voice.api.server.PlasmoVoiceServer

class VoiceMessagesPlugin : JavaPlugin() {
    private var addon: VoiceMessagesAddon? = null

    override fun onEnable() {
        addon = VoiceMessagesAddon(dataFolder).also(PlasmoVoiceServer.getAddonsLoader()::load)
    }

    override fun onDisable() {
        addon?.let(PlasmoVoiceServer.getAddonsLoader()::unload)
        addon = null
    }
}
