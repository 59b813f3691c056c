/*
 * Holds a mouse-button event with its double-click flag, and a key event, for the widget input
 * helpers and hooks.
 */
package dev.nortavo.voicemessages.client.gui.widget

import net.minecraft.client.input.KeyEvent
import net.minecraft.client.input.MouseButtonEvent

/** A click: the button event and whether it was the second of a double click. */
class MouseInput(val event: MouseButtonEvent, val doubled: Boolean) {
    val x: Double get() = event.x
    val y: Double get() = event.y
    val button: Int get() = event.button
}

/** A key press. */
class KeyInput(val event: KeyEvent) {
    /** The GLFW key code. */
    val key: Int get() = event.key

    /** The GLFW modifier bits. */
    val modifiers: Int get() = event.modifiers
}
