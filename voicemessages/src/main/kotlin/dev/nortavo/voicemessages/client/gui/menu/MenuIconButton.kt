/*
 * Draws a square button, one ITEM_HEIGHT on each side, that shows a tinted icon over a row
 * background. On hover it highlights the row and asks for a pointing-hand cursor. A click runs
 * onPress, and narration reads the message as a title.
 */
package dev.nortavo.voicemessages.client.gui.menu

import dev.nortavo.voicemessages.client.gui.render.blitIcon
import dev.nortavo.voicemessages.client.gui.widget.AbstractWidget

import java.awt.Color

import net.minecraft.client.gui.GuiGraphicsExtractor
import net.minecraft.client.gui.narration.NarratedElementType
import net.minecraft.client.gui.narration.NarrationElementOutput
import net.minecraft.network.chat.Component
import net.minecraft.resources.Identifier

import su.plo.lib.mod.client.render.gui.GuiCursor
import su.plo.lib.mod.client.render.gui.GuiRenderContext

internal class MenuIconButton(
    message: Component,
    private val icon: Identifier,
    private val color: Color,
    private val onPress: () -> Unit,
) : AbstractWidget(0, 0, ITEM_HEIGHT, ITEM_HEIGHT, message) {
    override fun extractWidgetRenderState(guiGraphics: GuiGraphicsExtractor, mouseX: Int, mouseY: Int, partialTick: Float) {
        val gui = GuiRenderContext(guiGraphics)
        if (isHovered) gui.requestCursor(GuiCursor.POINTING_HAND)
        gui.fillRow(x, y, right, isHovered)

        // The icon is centred inside the 1 px row insets; at width 17 this gives (17 - 2 - 8) / 2
        // = 3, so the icon starts at x + 4.
        val iconOffset = (width - 2 - ICON_SIZE) / 2
        gui.blitIcon(icon, x + 1 + iconOffset, y + 4, ICON_SIZE, ICON_SIZE, color)
    }

    override fun handleClick(mouseX: Double, mouseY: Double) = onPress()

    override fun updateWidgetNarration(output: NarrationElementOutput) {
        output.add(NarratedElementType.TITLE, message)
    }
}

/**
 * Icon edge length in pixels.
 */
private const val ICON_SIZE = 8
