/*
 * The send button at the right end of the draft bar: the send icon in the accent tint, stronger
 * while hovered. A left click sends the draft to the session's target, or opens the sender menu
 * when there is none yet; a right click opens (or closes) the sender menu to pick another target.
 * The menu opens above the button, its right edge on the button's.
 */
package dev.nortavo.voicemessages.client.gui.chat

import dev.nortavo.voicemessages.client.gui.menu.SenderMenu
import dev.nortavo.voicemessages.client.gui.widget.IconButton
import dev.nortavo.voicemessages.client.gui.widget.MouseInput
import org.lwjgl.glfw.GLFW

class SendButton(x: Int, y: Int, size: Int, private val menu: SenderMenu) : IconButton(
    x, y, size, "pv.addon.voice_messages.chat.send", SEND_ICON, SEND_HOVER_COLOR,
    idleColor = SEND_COLOR,
    onPress = {},
) {
    override fun handleClick(mouseX: Double, mouseY: Double) = sendToTarget(menu, right, y)

    override fun handleMouseClicked(input: MouseInput): Boolean {
        if (input.button != GLFW.GLFW_MOUSE_BUTTON_RIGHT || !isMouseOver(input.x, input.y)) return super.handleMouseClicked(input)
        menu.toggle(right, y)
        return true
    }
}
