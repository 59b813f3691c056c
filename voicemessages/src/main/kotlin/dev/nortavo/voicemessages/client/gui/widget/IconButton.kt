/*
 * Shared icon-button drawing constants: an 8-pixel icon size, a light grey idle tint, and the
 * default button sprites for normal and hovered states.
 * The IconButton class below draws with them.
 */
package dev.nortavo.voicemessages.client.gui.widget

import dev.nortavo.voicemessages.client.gui.render.blitIcon
import net.minecraft.client.gui.GuiGraphicsExtractor
import net.minecraft.client.gui.narration.NarratedElementType
import net.minecraft.client.gui.narration.NarrationElementOutput
import net.minecraft.network.chat.Component
import net.minecraft.resources.Identifier
import su.plo.lib.mod.client.render.gui.GuiCursor
import su.plo.lib.mod.client.render.gui.GuiRenderContext
import java.awt.Color

private const val ICON_SIZE = 8
internal val ICON_IDLE_COLOR = Color(187, 187, 187)

internal val BUTTON_SPRITE: Identifier = Identifier.withDefaultNamespace("widget/button")
internal val BUTTON_HOVER_SPRITE: Identifier =
    Identifier.withDefaultNamespace("widget/button_highlighted")

/**
 * A square button showing [icon] centred, in [idleColor] (grey unless given) while idle and in
 * [color] while hovered, over the button sprite when [background] is set; a click runs [onPress].
 * The message is the translated [translationKey], which the narrator reads.
 */
open class IconButton(
    x: Int,
    y: Int,
    size: Int,
    translationKey: String,
    private val icon: Identifier,
    private val color: Color,
    private val background: Boolean = false,
    private val idleColor: Color = ICON_IDLE_COLOR,
    private val onPress: () -> Unit,
) : AbstractWidget(x, y, size, size, Component.translatable(translationKey)) {
    override fun extractWidgetRenderState(guiGraphics: GuiGraphicsExtractor, mouseX: Int, mouseY: Int, partialTick: Float) {
        val context = GuiRenderContext(guiGraphics)
        if (isHovered) context.requestCursor(GuiCursor.POINTING_HAND)
        if (background) context.blitSprite(if (isHovered) BUTTON_HOVER_SPRITE else BUTTON_SPRITE, x, y, width, height)
        val iconX = x + (width - ICON_SIZE) / 2
        val iconY = y + (height - ICON_SIZE) / 2
        context.blitIcon(icon, iconX, iconY, ICON_SIZE, ICON_SIZE, if (isHovered) color else idleColor)
    }

    override fun handleClick(mouseX: Double, mouseY: Double) = onPress()

    override fun updateWidgetNarration(output: NarrationElementOutput) {
        output.add(NarratedElementType.TITLE, message)
    }
}
