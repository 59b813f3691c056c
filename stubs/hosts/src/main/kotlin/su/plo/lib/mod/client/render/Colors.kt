/*
 * Stand-in for Plasmo's mod library colours (not served by any registry): the GUI's plain colours.
 */
package su.plo.lib.mod.client.render

import java.awt.Color

object Colors {
    @JvmField
    val WHITE: Color = Color(0xFFFFFF)

    @JvmField
    val BLACK: Color = Color(0x000000)

    @JvmField
    val GRAY: Color = Color(0xAAAAAA)

    /** Ordinary GUI text. */
    @JvmField
    val TEXT: Color = Color(0xE0E0E0)
}
