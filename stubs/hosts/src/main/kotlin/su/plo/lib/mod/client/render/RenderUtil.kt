/*
 * Stand-in for Plasmo's mod library render helpers (not served by any registry).
 */
package su.plo.lib.mod.client.render

import net.minecraft.client.Minecraft

object RenderUtil {
    /** The width of [text] in the client's font. */
    @JvmStatic
    fun getStringWidth(text: String): Int = Minecraft.getInstance().font.width(text)
}
