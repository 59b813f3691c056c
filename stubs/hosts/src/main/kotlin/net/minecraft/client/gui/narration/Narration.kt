/*
 * Stand-in for Minecraft's narration output (not served by any registry): what a widget tells the
 * screen reader, by kind.
 */
package net.minecraft.client.gui.narration

import net.minecraft.network.chat.Component

/** The kind of a narrated piece. */
enum class NarratedElementType { TITLE }

/** Collects what widgets narrate. */
fun interface NarrationElementOutput {
    /** Adds [contents] as the [type] of the widget being narrated. */
    fun add(type: NarratedElementType, contents: Component)
}
