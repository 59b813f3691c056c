/*
 * What a sender-menu page may ask of the menu (show another page, close), and the size a page
 * measures for itself before the menu places it.
 */
package dev.nortavo.voicemessages.client.gui.menu

import dev.nortavo.voicemessages.client.session.ClientSender

/** The menu as its pages see it. */
internal interface MenuContext {
    /** Shows the list of senders. */
    fun showSenders()

    /** Shows the arguments page of [sender]. */
    fun showArguments(sender: ClientSender)

    /** Closes the menu. */
    fun close()
}

/** A page's size: its width in pixels and its number of rows. */
internal data class MenuSize(val contentWidth: Int, val rows: Int)
