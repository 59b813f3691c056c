/*
 * A square icon button showing a white record sprite over a background, which asks the active
 * voice message session to start recording when pressed and does nothing when there is no session.
 */
package dev.nortavo.voicemessages.client.gui.chat

import dev.nortavo.voicemessages.client.VoiceMessagesClient
import dev.nortavo.voicemessages.client.gui.widget.IconButton
import dev.nortavo.voicemessages.client.modResource

import su.plo.lib.mod.client.render.Colors

class RecordButton(
    x: Int,
    y: Int,
    size: Int,
) : IconButton(
    x,
    y,
    size,
    "pv.addon.voice_messages.chat.record",
    modResource("textures/gui/sprites/record.png"),
    color = Colors.WHITE,
    background = true,
    onPress = {
        VoiceMessagesClient.session?.startRecording()
    },
)
