/*
 * Stand-in for Minecraft's input events (not served by any registry): a mouse button (0 left, 1
 * right) at a screen position, a key with its modifiers, and a typed character.
 */
package net.minecraft.client.input

/** A mouse button pressed, released or dragged at ([x], [y]) in GUI coordinates. */
class MouseButtonEvent(val x: Double, val y: Double, val button: Int)

/** A key press: a GLFW key code and the GLFW modifier bits held with it. */
class KeyEvent(val key: Int, val modifiers: Int = 0)

/** A typed character, as a Unicode code point. */
class CharacterEvent(val codepoint: Int) {
    /** The code point as text. */
    fun codepointAsString(): String = String(Character.toChars(codepoint))
}
