/*
 * Stand-in for Minecraft's GUI draw list (not served by any registry). Where the game collects draw
 * state for the GPU, this one draws at once into an image: fills, text in the stand-in font and
 * textures read as PNG from the class path (`assets/<namespace>/<path>`; a missing one draws
 * nothing), blended over what is there, through the current pose. A fill through a pipeline opens a
 * render pass with the default uniforms bound, and is kept with the uniforms it read; this host runs
 * no shaders, so the fill itself is drawn in its plain colour.
 */
package net.minecraft.client.gui

import com.mojang.blaze3d.pipeline.RenderPipeline
import com.mojang.blaze3d.systems.RenderPass
import com.mojang.blaze3d.systems.RenderSystem
import net.minecraft.network.chat.Component
import net.minecraft.resources.Identifier
import net.minecraft.util.FormattedCharSequence
import org.joml.Matrix3x2fStack
import org.joml.Vector2f
import java.awt.image.BufferedImage
import java.util.concurrent.ConcurrentHashMap
import javax.imageio.ImageIO
import kotlin.math.roundToInt

class GuiGraphicsExtractor(val image: BufferedImage) {
    private val pose = Matrix3x2fStack(16)

    /** The render passes this frame opened, in order. */
    val renderPasses: MutableList<RenderPass> = mutableListOf()

    /** Every string drawn this frame with its position, in order. */
    val texts: MutableList<DrawnText> = mutableListOf()

    /** The tooltip to draw over everything at the end of the frame. */
    private var tooltip: DrawnText? = null

    /** A string drawn at ([x], [y]). */
    data class DrawnText(val text: String, val x: Int, val y: Int)

    /** The transformation applied to everything drawn. */
    fun pose(): Matrix3x2fStack = pose

    /** Starts a layer over what is drawn so far; drawing here is immediate, so later draws already cover earlier ones. */
    fun nextStratum() = Unit

    /** Asks for [cursor] while the frame shows; this host shows no mouse pointer. */
    fun requestCursor(cursor: Any) = Unit

    /** Fills the rectangle from ([x1], [y1]) to ([x2], [y2]) with the ARGB [color]. */
    fun fill(x1: Int, y1: Int, x2: Int, y2: Int, color: Int) {
        val a = transform(x1, y1)
        val b = transform(x2, y2)
        for (y in minOf(a.y, b.y) until maxOf(a.y, b.y)) {
            for (x in minOf(a.x, b.x) until maxOf(a.x, b.x)) blend(x, y, color)
        }
    }

    /** Fills the rectangle through [pipeline] in a render pass that has the default uniforms bound. */
    fun fill(pipeline: RenderPipeline, x1: Int, y1: Int, x2: Int, y2: Int, color: Int) {
        val pass = RenderPass(pipeline)
        RenderSystem.bindDefaultUniforms(pass)
        renderPasses += pass
        fill(x1, y1, x2, y2, color)
    }

    /** Draws [text] at ([x], [y]) in the ARGB [color], with a shadow when [shadow]. */
    fun text(font: Font, text: String, x: Int, y: Int, color: Int, shadow: Boolean = true) {
        texts += DrawnText(text, x, y)
        if (shadow) glyphs(font, text, x + 1, y + 1, (color and 0xFF000000.toInt()) or ((color and 0xFCFCFC) shr 2))
        glyphs(font, text, x, y, color)
    }

    /** Draws [text] at ([x], [y]) in its own colour, or else the ARGB [color]. */
    fun text(font: Font, text: FormattedCharSequence, x: Int, y: Int, color: Int, shadow: Boolean = true) =
        text(font, text.text, x, y, text.color?.let { (color and 0xFF000000.toInt()) or it } ?: color, shadow)

    /**
     * Draws the region ([u], [v], [regionWidth], [regionHeight]) of the [textureWidth] x [textureHeight]
     * texture [texture] into the rectangle ([x], [y], [width], [height]), tinted by the ARGB [color].
     */
    fun blit(
        texture: Identifier, x: Int, y: Int, width: Int, height: Int, u: Float, v: Float,
        regionWidth: Int, regionHeight: Int, textureWidth: Int, textureHeight: Int, color: Int = -1,
    ) {
        val source = load(texture) ?: return
        for (row in 0 until height) {
            for (column in 0 until width) {
                val sx = ((u + (column + 0.5f) * regionWidth / width) / textureWidth * source.width).toInt()
                val sy = ((v + (row + 0.5f) * regionHeight / height) / textureHeight * source.height).toInt()
                if (sx !in 0 until source.width || sy !in 0 until source.height) continue
                val p = transform(x + column, y + row)
                blend(p.x, p.y, tint(source.getRGB(sx, sy), color))
            }
        }
    }

    /** Draws the GUI sprite [sprite] (`textures/gui/sprites/<path>.png`) stretched over the rectangle. */
    fun blitSprite(sprite: Identifier, x: Int, y: Int, width: Int, height: Int) =
        blit(Identifier(sprite.namespace, "textures/gui/sprites/${sprite.path}.png"), x, y, width, height, 0f, 0f, 1, 1, 1, 1)

    /** Shows [text] beside the mouse at ([x], [y]) once the frame's other drawing is done. */
    fun setTooltipForNextFrame(text: Component, x: Int, y: Int) {
        tooltip = DrawnText(text.getString(), x, y)
    }

    /** Draws the tooltip asked for this frame, if any, over everything. */
    fun drawTooltip(font: Font) {
        val tip = tooltip ?: return
        val left = tip.x + 12
        val top = tip.y - 12
        fill(left - 3, top - 3, left + font.width(tip.text) + 3, top + 8 + 3, 0xF0100010.toInt())
        text(font, tip.text, left, top, -1)
    }

    private fun glyphs(font: Font, text: String, x: Int, y: Int, color: Int) {
        text.forEachIndexed { index, char ->
            val rows = font.glyph(char) ?: return@forEachIndexed
            val left = x + index * Font.ADVANCE
            rows.forEachIndexed { row, bits ->
                for (column in 0 until 3) {
                    if (bits shr (2 - column) and 1 == 1) fill(left + column, y + 1 + row, left + column + 1, y + 2 + row, color)
                }
            }
        }
    }

    private fun transform(x: Int, y: Int): Point =
        pose.transformPosition(x.toFloat(), y.toFloat(), Vector2f()).let { Point(it.x.roundToInt(), it.y.roundToInt()) }

    private data class Point(val x: Int, val y: Int)

    /** Source-over blending of the ARGB [color] onto the pixel. */
    private fun blend(x: Int, y: Int, color: Int) {
        if (x !in 0 until image.width || y !in 0 until image.height) return
        val alpha = (color ushr 24) / 255f
        if (alpha == 0f) return
        val under = image.getRGB(x, y)
        val underAlpha = (under ushr 24) / 255f
        val outAlpha = alpha + underAlpha * (1 - alpha)
        fun channel(shift: Int): Int {
            val top = (color shr shift) and 0xFF
            val bottom = (under shr shift) and 0xFF
            return ((top * alpha + bottom * underAlpha * (1 - alpha)) / outAlpha).roundToInt().coerceIn(0, 255)
        }
        image.setRGB(x, y, ((outAlpha * 255).roundToInt() shl 24) or (channel(16) shl 16) or (channel(8) shl 8) or channel(0))
    }

    private fun tint(pixel: Int, color: Int): Int {
        fun channel(shift: Int) = (((pixel shr shift) and 0xFF) * ((color shr shift) and 0xFF) / 255) shl shift
        return channel(24) or channel(16) or channel(8) or channel(0)
    }

    companion object {
        private val textures = ConcurrentHashMap<Identifier, java.util.Optional<BufferedImage>>()

        /** The texture's image from the class path, null when there is none. */
        private fun load(texture: Identifier): BufferedImage? = textures.computeIfAbsent(texture) {
            val stream = GuiGraphicsExtractor::class.java.classLoader.getResourceAsStream("assets/${it.namespace}/${it.path}")
            java.util.Optional.ofNullable(stream?.use(ImageIO::read))
        }.orElse(null)
    }
}
