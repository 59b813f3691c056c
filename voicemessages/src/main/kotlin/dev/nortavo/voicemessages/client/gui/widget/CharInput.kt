/*
 * Holds a character-typing event for the widget input helpers to forward.
 */
package dev.nortavo.voicemessages.client.gui.widget

import net.minecraft.client.input.CharacterEvent

class CharInput(val event: CharacterEvent)
