/*
 * Entry point for the client addon. Plasmo Voice injects the voice client, and initialization
 * passes it to the VoiceMessagesClient singleton. UDP connect and close events then start the
 * channel handshake and tear it down. onAddonInitialize must run before either event, because both
 * handlers use channel state set there.
 */
package dev.nortavo.voicemessages.client

import su.plo.voice.api.addon.AddonInitializer
import su.plo.voice.api.addon.AddonLoaderScope
import su.plo.voice.api.addon.InjectPlasmoVoice
import su.plo.voice.api.addon.annotation.Addon
import su.plo.voice.api.client.PlasmoVoiceClient
import su.plo.voice.api.client.event.socket.UdpClientClosedEvent
import su.plo.voice.api.client.event.socket.UdpClientConnectedEvent
import su.plo.voice.api.event.EventSubscribe

@Addon(id = "pv-addon-voice-messages", scope = AddonLoaderScope.CLIENT, version = "1.0.0-beta.6", authors = ["Example Author"])
class ClientVoiceMessagesAddon : AddonInitializer {
    /**
     * Set by Plasmo Voice through injection; reading it before then throws
     * UninitializedPropertyAccessException.
     */
    @InjectPlasmoVoice
    private lateinit var voiceClient: PlasmoVoiceClient

    override fun onAddonInitialize() {
        VoiceMessagesClient.initialize(this, voiceClient)
    }

    @EventSubscribe
    fun onVoiceConnect(event: UdpClientConnectedEvent) {
        VoiceMessagesClient.handshake()
    }

    @EventSubscribe
    fun onVoiceDisconnect(event: UdpClientClosedEvent) {
        VoiceMessagesClient.disconnect()
    }
}
