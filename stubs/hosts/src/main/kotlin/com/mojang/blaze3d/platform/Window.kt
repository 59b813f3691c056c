/*
 * Stand-in for Minecraft's game window (not served by any registry): its size in GUI pixels.
 */
package com.mojang.blaze3d.platform

class Window(
    /** The width in GUI pixels. */
    var guiScaledWidth: Int = 320,
    /** The height in GUI pixels. */
    var guiScaledHeight: Int = 240,
)
