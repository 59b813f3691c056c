/*
 * The mod's Fabric client entrypoint (named in fabric.mod.json): has Plasmo Voice load the client
 * addon, which then follows the voice connection.
 */
package dev.nortavo.voicemessages.client

import net.fabricmc.api.ClientModInitializer
import su.plo.voice.api.client.PlasmoVoiceClient

class VoiceMessagesFabricClient : ClientModInitializer {
    override fun onInitializeClient() {
        PlasmoVoiceClient.getAddonsLoader().load(ClientVoiceMessagesAddon())
    }
}
