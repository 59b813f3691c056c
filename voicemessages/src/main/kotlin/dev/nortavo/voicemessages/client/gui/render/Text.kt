/*
 * Holds one shared text height value, 8, for GUI render code.
 */
package dev.nortavo.voicemessages.client.gui.render

const val TEXT_HEIGHT = 8
