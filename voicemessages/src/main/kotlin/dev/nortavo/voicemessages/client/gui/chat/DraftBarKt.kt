/*
 * Pixel gap kept between the draft bar's buttons and track.
 */
@file:JvmName("DraftBarKt")

package dev.nortavo.voicemessages.client.gui.chat

internal const val ELEMENTS_GAP = 2
