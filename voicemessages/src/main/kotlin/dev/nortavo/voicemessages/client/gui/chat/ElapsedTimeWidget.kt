/*
 * Draws the current recording's elapsed time as white mm:ss text, vertically centred, and narrates
 * the same text. The width is fixed to that of the widest formatted string, so the widget keeps
 * one size as the time advances. Clearing active keeps it from responding to clicks.
 */
package dev.nortavo.voicemessages.client.gui.chat

import dev.nortavo.voicemessages.client.gui.render.TEXT_HEIGHT
import java.awt.Color

import net.minecraft.client.gui.GuiGraphicsExtractor
import net.minecraft.client.gui.components.AbstractWidget
import net.minecraft.client.gui.narration.NarratedElementType
import net.minecraft.client.gui.narration.NarrationElementOutput
import net.minecraft.network.chat.Component

import su.plo.lib.mod.client.render.RenderUtil
import su.plo.lib.mod.client.render.gui.GuiRenderContext

class ElapsedTimeWidget(x: Int, y: Int, height: Int) : AbstractWidget(
    x,
    y,
    RenderUtil.getStringWidth(WIDEST_ELAPSED),
    height,
    Component.empty(),
) {
    init {
        active = false
    }

    override fun extractWidgetRenderState(
        guiGraphics: GuiGraphicsExtractor,
        mouseX: Int,
        mouseY: Int,
        partialTick: Float,
    ) {
        // The text is drawn (height - TEXT_HEIGHT) / 2 below y, so at height 20 it starts 6 pixels
        // down.
        GuiRenderContext(guiGraphics).drawString(
            formatted(elapsed()),
            x,
            y + (height - TEXT_HEIGHT) / 2,
            Color.WHITE,
        )
    }

    override fun updateWidgetNarration(output: NarrationElementOutput) {
        output.add(NarratedElementType.TITLE, Component.literal(formatted(elapsed())))
    }
}
