/*
 * Holds a key event for the widget input helpers and hooks.
 */
package dev.nortavo.voicemessages.client.gui.widget

import net.minecraft.client.input.KeyEvent

/** A key press. */
class KeyInput(val event: KeyEvent) {
    /** The GLFW key code. */
    val key: Int get() = event.key

    /** The GLFW modifier bits. */
    val modifiers: Int get() = event.modifiers
}
