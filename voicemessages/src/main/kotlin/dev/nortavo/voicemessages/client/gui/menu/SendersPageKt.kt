/*
 * Minimum width and submenu marker text for the senders page.
 */
package dev.nortavo.voicemessages.client.gui.menu

private const val MIN_SENDERS_WIDTH = 80
private const val SUBMENU_MARKER = ">"
