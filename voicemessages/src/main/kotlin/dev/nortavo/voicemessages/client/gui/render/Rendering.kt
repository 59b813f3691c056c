/*
 * Drawing helpers of the chat widgets: a rectangle with rounded ends drawn row by row, the inset of
 * each row for such ends, an icon texture tinted and stretched over a rectangle, and the screen
 * rectangle the waveform shader is given.
 */
package dev.nortavo.voicemessages.client.gui.render

import net.minecraft.resources.Identifier
import su.plo.lib.mod.client.render.gui.GuiRenderContext
import java.awt.Color
import kotlin.math.roundToInt
import kotlin.math.sqrt

/** A rectangle in screen coordinates. */
data class WaveformRect(val x: Float, val y: Float, val width: Float, val height: Float)

/** Fills the rectangle with its ends rounded by [radius], one pixel row at a time. */
fun GuiRenderContext.fillRounded(left: Int, top: Int, right: Int, bottom: Int, radius: Int, color: Color) {
    val height = bottom - top
    for (row in 0 until height) {
        val inset = roundedInset(row, height, radius)
        fill(left + inset, top + row, right - inset, top + row + 1, color)
    }
}

/**
 * How far row [row] of a [height]-pixel shape is pulled in at each end to round it by [radius]:
 * where the row's middle cuts the corner circle. A 12-high pill of radius 6 gives 4 on its top row
 * and 0 in its middle rows.
 */
fun roundedInset(row: Int, height: Int, radius: Int): Int {
    if (radius <= 0) return 0
    val middle = row + 0.5
    val fromCorner = maxOf(radius - middle, middle - (height - radius), 0.0)
    return (radius - sqrt((radius * radius - fromCorner * fromCorner).coerceAtLeast(0.0))).roundToInt()
}

/** Draws the whole texture [icon] over the rectangle, tinted by [color]. */
fun GuiRenderContext.blitIcon(icon: Identifier, x: Int, y: Int, width: Int, height: Int, color: Color) =
    blit(icon, x, y, width, height, 0f, 0f, width, height, width, height, color)
