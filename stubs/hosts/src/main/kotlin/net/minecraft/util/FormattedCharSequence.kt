/*
 * Stand-in for Minecraft's formatted character sequence (not served by any registry): the text of a
 * component ready to draw, with its colour when one was set.
 */
package net.minecraft.util

class FormattedCharSequence(val text: String, val color: Int? = null)
