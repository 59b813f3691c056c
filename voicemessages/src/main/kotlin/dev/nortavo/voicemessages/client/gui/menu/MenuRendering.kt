/*
 * Shared row metrics, colours and fill helpers for menu pages. FRAME_COLOR fills the whole page,
 * and each row is drawn inset by one pixel on the sides and bottom, so the frame shows through as
 * borders between rows.
 */
package dev.nortavo.voicemessages.client.gui.menu

import dev.nortavo.voicemessages.client.gui.render.ACCENT_COLOR
import dev.nortavo.voicemessages.client.gui.render.tint
import net.minecraft.class_339
import su.plo.lib.mod.client.render.Colors
import su.plo.lib.mod.client.render.gui.GuiRenderContext
import java.awt.Color

// Height of a menu row
const val ITEM_HEIGHT = 17

/** Horizontal padding around text inside a row. */
const val TEXT_PADDING = 5

val ITEM_COLOR: Color = Colors.BLACK
val CURRENT_TARGET_COLOR = ACCENT_COLOR.tint(0.5F)
private val HOVER_COLOR = Color(0x323232)
private val FRAME_COLOR = Color(0x464646)
private val SCROLL_MARKER_COLOR = Color.WHITE

fun GuiRenderContext.fillFrame(frame: class_339) =
    fill(frame.method_46426(), frame.method_46427(), frame.method_55442(), frame.method_55443(), FRAME_COLOR)

/**
 * Leaves one pixel of the frame visible to the left, right and below each ITEM_HEIGHT row.
 */
fun GuiRenderContext.fillRow(left: Int, top: Int, right: Int, highlighted: Boolean) =
    fill(left + 1, top, right - 1, top + ITEM_HEIGHT - 1, if (highlighted) HOVER_COLOR else ITEM_COLOR)

fun GuiRenderContext.fillScrollMarker(left: Int, right: Int, y: Int) {
    // Dotted line: one pixel in every other column
    for (x in left until right step 2) {
        fill(x, y, x + 1, y + 1, SCROLL_MARKER_COLOR)
    }
}

/**
 * Centres an 8-pixel line in a row: rowTop + (17 - 8) / 2 + 1 = rowTop + 5.
 */
fun textY(rowTop: Int) = rowTop + (ITEM_HEIGHT - 8) / 2  + 1
