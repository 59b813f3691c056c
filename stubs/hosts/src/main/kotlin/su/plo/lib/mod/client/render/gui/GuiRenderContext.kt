/*
 * Stand-in for Plasmo's mod library GUI drawing (not served by any registry): a context over the
 * game's draw list taking java.awt colours, the pipelines a fill may go through, and the mouse
 * cursors a widget may ask for.
 */
package su.plo.lib.mod.client.render.gui

import com.mojang.blaze3d.pipeline.RenderPipeline
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.GuiGraphicsExtractor
import net.minecraft.resources.Identifier
import net.minecraft.util.FormattedCharSequence
import org.joml.Matrix3x2fStack
import java.awt.Color

/** A pipeline a coloured fill is drawn through. */
class GuiColorPipeline(val pipeline: RenderPipeline)

/** The mouse cursors. */
enum class GuiCursor { POINTING_HAND, RESIZE_EW }

class GuiRenderContext(val guiGraphics: GuiGraphicsExtractor) {
    private val font = Minecraft.getInstance().font

    /** The pose everything is drawn through. */
    val stack: Matrix3x2fStack get() = guiGraphics.pose()

    /** Fills the rectangle from ([left], [top]) to ([right], [bottom]). */
    fun fill(left: Int, top: Int, right: Int, bottom: Int, color: Color) =
        guiGraphics.fill(left, top, right, bottom, color.rgb)

    /** Fills the rectangle through [pipeline]. */
    fun fill(left: Int, top: Int, right: Int, bottom: Int, color: Color, pipeline: GuiColorPipeline) =
        guiGraphics.fill(pipeline.pipeline, left, top, right, bottom, color.rgb)

    /** Draws [text] with its top left at ([x], [y]). */
    fun drawString(text: String, x: Int, y: Int, color: Color) = guiGraphics.text(font, text, x, y, color.rgb)

    /** Draws [text] with its top left at ([x], [y]), in its own colour where it has one. */
    fun drawString(text: FormattedCharSequence, x: Int, y: Int, color: Color) = guiGraphics.text(font, text, x, y, color.rgb)

    /** Draws [text] centred on [centerX]. */
    fun drawCenteredString(text: FormattedCharSequence, centerX: Int, y: Int, color: Color) =
        drawString(text, centerX - font.width(text.text) / 2, y, color)

    /**
     * Draws the region ([u], [v], [regionWidth], [regionHeight]) of the [textureWidth] x
     * [textureHeight] texture into the rectangle ([x], [y], [width], [height]), tinted by [color].
     */
    fun blit(
        texture: Identifier, x: Int, y: Int, width: Int, height: Int, u: Float, v: Float,
        regionWidth: Int, regionHeight: Int, textureWidth: Int, textureHeight: Int, color: Color = Color.WHITE,
    ) = guiGraphics.blit(texture, x, y, width, height, u, v, regionWidth, regionHeight, textureWidth, textureHeight, color.rgb)

    /** Draws the GUI sprite [sprite] over the rectangle. */
    fun blitSprite(sprite: Identifier, x: Int, y: Int, width: Int, height: Int) =
        guiGraphics.blitSprite(sprite, x, y, width, height)

    /** Asks for [cursor] while this frame shows. */
    fun requestCursor(cursor: GuiCursor) = guiGraphics.requestCursor(cursor)
}
