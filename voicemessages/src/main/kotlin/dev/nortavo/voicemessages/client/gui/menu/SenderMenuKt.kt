/*
 * Pixel values for the sender menu's screen margin and anchor gap.
 */
package dev.nortavo.voicemessages.client.gui.menu

private const val SCREEN_MARGIN = 2

// Gap between the menu's bottom edge and its anchor.
private const val ANCHOR_GAP = 1
