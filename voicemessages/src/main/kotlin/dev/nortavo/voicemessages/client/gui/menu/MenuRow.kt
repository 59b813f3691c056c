/*
 * A clickable menu row with a fixed height of 17 that draws its label either left-aligned or
 * centered, and can add a gray marker at its right edge. It shows a highlight fill when the mouse
 * hovers over it or when its `selected` callback returns true. Clicking it runs `onPress`, and
 * narration reads the message as the title.
 */
package dev.nortavo.voicemessages.client.gui.menu

import dev.nortavo.voicemessages.client.gui.widget.AbstractWidget

import java.awt.Color

import net.minecraft.client.Minecraft
import net.minecraft.client.gui.GuiGraphicsExtractor
import net.minecraft.client.gui.narration.NarratedElementType
import net.minecraft.client.gui.narration.NarrationElementOutput
import net.minecraft.network.chat.Component

import su.plo.lib.mod.client.render.Colors
import su.plo.lib.mod.client.render.gui.GuiCursor
import su.plo.lib.mod.client.render.gui.GuiRenderContext

/**
 * Only the height is set here. Position and width start at zero, so they must be assigned before
 * the row is drawn. `selected` is a function, so the highlight is checked again on every frame
 * instead of being fixed when the row is built.
 */
internal class MenuRow(
    message: Component,
    private val color: Color = Colors.TEXT,
    private val marker: String? = null,
    private val centered: Boolean = false,
    private val selected: () -> Boolean = { false },
    private val onPress: () -> Unit,
) : AbstractWidget(0, 0, 0, ITEM_HEIGHT, message) {

    private val font = Minecraft.getInstance().font

    override fun extractWidgetRenderState(
        guiGraphics: GuiGraphicsExtractor,
        mouseX: Int,
        mouseY: Int,
        partialTick: Float,
    ) {
        val context = GuiRenderContext(guiGraphics)
        if (isHovered) context.requestCursor(GuiCursor.POINTING_HAND)
        // Mouse hover and the caller's selection use the same fill, so a row picked with the
        // keyboard looks the same as a hovered one.
        context.fillRow(x, y, right, isHovered || selected())

        val label = message.visualOrderText
        val textTop = textY(y)
        if (centered) {
            context.drawCenteredString(label, x + width / 2, textTop, color)
        } else {
            // The 5-pixel left inset matches the 5-pixel right inset used for the marker below.
            context.drawString(label, x + TEXT_PADDING, textTop, color)
        }

        // Marker is right-aligned inside the row
        marker?.let {
            // For example, with `right` at 100 and a marker 6 pixels wide, the marker starts at x
            // = 89.
            context.drawString(it, right - TEXT_PADDING - font.width(it), textTop, Colors.GRAY)
        }
    }

    override fun handleClick(mouseX: Double, mouseY: Double) = onPress()

    override fun updateWidgetNarration(output: NarrationElementOutput) {
        output.add(NarratedElementType.TITLE, message)
    }
}
