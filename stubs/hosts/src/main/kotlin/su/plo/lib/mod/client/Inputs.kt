/*
 * Stand-in for Plasmo's mod library input helpers (not served by any registry).
 */
package su.plo.lib.mod.client

import org.lwjgl.glfw.GLFW

object Inputs {
    /** Whether Shift is among the GLFW [modifiers]. */
    @JvmStatic
    fun hasShiftDown(modifiers: Int): Boolean = modifiers and GLFW.GLFW_MOD_SHIFT != 0
}
