/*
 * Declares a single shared constant, TEXT_HEIGHT, equal to 8.
 */
package dev.nortavo.voicemessages.client.gui.render

const val TEXT_HEIGHT = 8
