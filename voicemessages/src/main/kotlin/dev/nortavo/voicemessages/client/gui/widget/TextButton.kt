/*
 * A button that is only its translated label, as wide as the label and vertically centred, drawn in
 * one colour and in another while hovered; a click runs onPress.
 */
package dev.nortavo.voicemessages.client.gui.widget

import dev.nortavo.voicemessages.client.gui.render.TEXT_HEIGHT
import net.minecraft.client.gui.GuiGraphicsExtractor
import net.minecraft.client.gui.narration.NarratedElementType
import net.minecraft.client.gui.narration.NarrationElementOutput
import net.minecraft.network.chat.Component
import su.plo.lib.mod.client.render.RenderUtil
import su.plo.lib.mod.client.render.gui.GuiCursor
import su.plo.lib.mod.client.render.gui.GuiRenderContext
import java.awt.Color

/**
 * The width handed to the base class is the translated label's string width, measured once here; a
 * label whose translation later changes length keeps this width, while the drawn message is
 * translated again.
 */
class TextButton(
    x: Int,
    y: Int,
    height: Int,
    translationKey: String,
    private val color: Color,
    private val hoverColor: Color,
    private val onPress: () -> Unit,
) : AbstractWidget(
    x, y, RenderUtil.getStringWidth(Component.translatable(translationKey).getString()), height,
    Component.translatable(translationKey),
) {
    override fun extractWidgetRenderState(guiGraphics: GuiGraphicsExtractor, mouseX: Int, mouseY: Int, partialTick: Float) {
        val context = GuiRenderContext(guiGraphics)
        // The pointing-hand cursor is requested on each render pass, and only while hovered.
        if (isHovered) context.requestCursor(GuiCursor.POINTING_HAND)
        // The text's top sits (height - TEXT_HEIGHT) / 2 below y, rounded down: with a height of
        // 20 and a text height of 9 it is 5 pixels down. A height below TEXT_HEIGHT gives a
        // negative offset and draws above y.
        context.drawString(message.visualOrderText, x, y + (height - TEXT_HEIGHT) / 2, if (isHovered) hoverColor else color)
    }

    /**
     * The click position is ignored; every click that reaches this method runs onPress.
     */
    override fun handleClick(mouseX: Double, mouseY: Double) = onPress()

    override fun updateWidgetNarration(output: NarrationElementOutput) {
        // Narration reads only the label, as the title.
        output.add(NarratedElementType.TITLE, message)
    }
}
