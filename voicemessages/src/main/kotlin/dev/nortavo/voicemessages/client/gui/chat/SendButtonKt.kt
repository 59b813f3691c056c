/*
 * Holds the send icon and its accent tints, with hover using the stronger 0.6 tint against 0.3,
 * plus the action that sends a message.
 */
package dev.nortavo.voicemessages.client.gui.chat

import dev.nortavo.voicemessages.client.VoiceMessagesClient
import dev.nortavo.voicemessages.client.gui.menu.SenderMenu
import dev.nortavo.voicemessages.client.gui.render.ACCENT_COLOR
import dev.nortavo.voicemessages.client.gui.render.tint
import dev.nortavo.voicemessages.client.modResource

import java.awt.Color

import net.minecraft.resources.Identifier

val SEND_ICON: Identifier = modResource("textures/gui/sprites/send.png")

val SEND_COLOR: Color = ACCENT_COLOR.tint(0.3f)

internal val SEND_HOVER_COLOR: Color = ACCENT_COLOR.tint(0.6f)

internal fun sendToTarget(menu: SenderMenu, anchorRight: Int, anchorTop: Int) {
    // Nothing happens without a session. Without a chosen target, the sender menu is toggled at
    // the anchor instead of sending.
    val session = VoiceMessagesClient.session ?: return
    val target = session.target ?: return menu.toggle(anchorRight, anchorTop)
    session.sendAndCloseChat(target)
}
