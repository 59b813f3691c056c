/*
 * Stand-in for Minecraft's in-game GUI (not served by any registry): what it shows over the world,
 * here only the open screen.
 */
package net.minecraft.client.gui

import net.minecraft.client.gui.screens.Screen

class Gui {
    @Volatile
    internal var current: Screen? = null

    /** The open screen, null while none is. */
    fun screen(): Screen? = current
}
