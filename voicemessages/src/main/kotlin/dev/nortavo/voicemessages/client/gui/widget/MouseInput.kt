/*
 * Holds a mouse-button event with its double-click flag, for the widget input helpers and hooks.
 */
package dev.nortavo.voicemessages.client.gui.widget

import net.minecraft.client.input.MouseButtonEvent

/** A click: the button event and whether it was the second of a double click. */
class MouseInput(val event: MouseButtonEvent, val doubled: Boolean) {
    val x: Double get() = event.x
    val y: Double get() = event.y
    val button: Int get() = event.button
}
