/*
 * The send button at the right end of the draft bar: the send icon in the accent tint, stronger
 * while hovered. A left click sends the draft to the session's target, or opens the sender menu
 * when there is none yet; a right click opens (or closes) the sender menu to pick another target.
 * The menu opens above the button, its right edge on the button's.
 */
package dev.nortavo.voicemessages.client.gui.chat

import dev.nortavo.voicemessages.client.gui.menu.SenderMenu
import dev.nortavo.voicemessages.client.gui.render.blitIcon
import dev.nortavo.voicemessages.client.gui.widget.AbstractWidget
import dev.nortavo.voicemessages.client.gui.widget.MouseInput
import net.minecraft.client.gui.GuiGraphicsExtractor
import net.minecraft.client.gui.narration.NarratedElementType
import net.minecraft.client.gui.narration.NarrationElementOutput
import net.minecraft.network.chat.Component
import su.plo.lib.mod.client.render.gui.GuiCursor
import su.plo.lib.mod.client.render.gui.GuiRenderContext

private const val SEND_ICON_SIZE = 8

class SendButton(x: Int, y: Int, size: Int, private val menu: SenderMenu) :
    AbstractWidget(x, y, size, size, Component.translatable("pv.addon.voice_messages.chat.send")) {

    override fun extractWidgetRenderState(guiGraphics: GuiGraphicsExtractor, mouseX: Int, mouseY: Int, partialTick: Float) {
        val context = GuiRenderContext(guiGraphics)
        if (isHovered) context.requestCursor(GuiCursor.POINTING_HAND)
        context.blitIcon(
            SEND_ICON,
            x + (width - SEND_ICON_SIZE) / 2,
            y + (height - SEND_ICON_SIZE) / 2,
            SEND_ICON_SIZE,
            SEND_ICON_SIZE,
            if (isHovered) SEND_HOVER_COLOR else SEND_COLOR,
        )
    }

    override fun handleClick(mouseX: Double, mouseY: Double) = sendToTarget(menu, right, y)

    override fun handleMouseClicked(input: MouseInput): Boolean {
        if (input.button != 1 || !isMouseOver(input.x, input.y)) return super.handleMouseClicked(input)
        menu.toggle(right, y)
        return true
    }

    override fun updateWidgetNarration(output: NarrationElementOutput) {
        output.add(NarratedElementType.TITLE, message)
    }
}
