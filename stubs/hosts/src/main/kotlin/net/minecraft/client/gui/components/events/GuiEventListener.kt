/*
 * Stand-in for Minecraft's GUI event listener (not served by any registry): what a screen hands its
 * children. Every event is unhandled unless a listener says otherwise.
 */
package net.minecraft.client.gui.components.events

import net.minecraft.client.input.CharacterEvent
import net.minecraft.client.input.KeyEvent
import net.minecraft.client.input.MouseButtonEvent

interface GuiEventListener {
    /** Whether keys and typed characters go to this listener. */
    var isFocused: Boolean

    /** A button pressed; [doubled] for a double click. True when handled. */
    fun mouseClicked(event: MouseButtonEvent, doubled: Boolean): Boolean = false

    /** A button released. True when handled. */
    fun mouseReleased(event: MouseButtonEvent): Boolean = false

    /** The mouse moved by ([dragX], [dragY]) with a button held. True when handled. */
    fun mouseDragged(event: MouseButtonEvent, dragX: Double, dragY: Double): Boolean = false

    /** The wheel turned at ([mouseX], [mouseY]). True when handled. */
    fun mouseScrolled(mouseX: Double, mouseY: Double, scrollX: Double, scrollY: Double): Boolean = false

    /** A key pressed. True when handled. */
    fun keyPressed(event: KeyEvent): Boolean = false

    /** A character typed. True when handled. */
    fun charTyped(event: CharacterEvent): Boolean = false

    /** Whether the point lies on this listener. */
    fun isMouseOver(mouseX: Double, mouseY: Double): Boolean = false
}
