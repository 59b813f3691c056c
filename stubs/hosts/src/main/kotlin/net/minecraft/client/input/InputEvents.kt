/*
 * Stand-in for Minecraft's input events (not served by any registry): a mouse button at a screen
 * position, a key with its modifiers, and a typed character.
 */
package net.minecraft.client.input

/** A mouse button pressed, released or dragged at ([x], [y]) in GUI coordinates. */
class MouseButtonEvent(val x: Double, val y: Double, val button: Int, val modifiers: Int = 0) {
    /** The button: 0 left, 1 right, 2 middle. */
    fun button(): Int = button
}

/** A key press: a GLFW key code and the GLFW modifier bits held with it. */
class KeyEvent(val key: Int, val scancode: Int = 0, val modifiers: Int = 0) {
    /** The GLFW key code. */
    fun key(): Int = key

    /** The GLFW modifier bits. */
    fun modifiers(): Int = modifiers
}

/** A typed character, as a Unicode code point. */
class CharacterEvent(val codepoint: Int, val modifiers: Int = 0) {
    /** The code point as text. */
    fun codepointAsString(): String = String(Character.toChars(codepoint))
}
