/*
 * Holds the sizes, colours and fill helpers that menu widgets share. A page fills its whole frame
 * with FRAME_COLOR, and rows are drawn inset by 1 px on the left and right and are one pixel
 * shorter than ITEM_HEIGHT. The frame colour therefore shows as thin lines around and between
 * rows.
 */
@file:JvmName("MenuRenderingKt")

package dev.nortavo.voicemessages.client.gui.menu

import dev.nortavo.voicemessages.client.gui.render.ACCENT_COLOR
import dev.nortavo.voicemessages.client.gui.render.tint

import java.awt.Color

import net.minecraft.client.gui.components.AbstractWidget

import su.plo.lib.mod.client.render.Colors
import su.plo.lib.mod.client.render.gui.GuiRenderContext

internal const val ITEM_HEIGHT = 17

const val TEXT_PADDING = 5

val ITEM_COLOR: Color = Colors.BLACK

val CURRENT_TARGET_COLOR = ACCENT_COLOR.tint(0.5f)

private val HOVER_COLOR = Color(0x323232)

private val FRAME_COLOR = Color(0x464646)

private val SCROLL_MARKER_COLOR = Color.WHITE

internal fun GuiRenderContext.fillFrame(frame: AbstractWidget) {
    fill(frame.x, frame.y, frame.right, frame.bottom, FRAME_COLOR)
}

internal fun GuiRenderContext.fillRow(left: Int, top: Int, right: Int, highlighted: Boolean) {
    // Insets of 1 px on each side and a height of ITEM_HEIGHT - 1 leave the frame visible as
    // separators.
    fill(left + 1, top, right - 1, top + ITEM_HEIGHT - 1, if (highlighted) HOVER_COLOR else ITEM_COLOR)
}

internal fun GuiRenderContext.fillScrollMarker(left: Int, right: Int, y: Int) {
    // Draws a dotted line by filling every other pixel.
    for (x in left until right step 2) {
        fill(x, y, x + 1, y + 1, SCROLL_MARKER_COLOR)
    }
}

internal fun textY(rowTop: Int): Int {
    // Places text 5 px below a row's top.
    return rowTop + 4 + 1
}
