/*
 * Sends the session's message to a target. In the callback given to send, it closes the chat
 * screen that was open at the call, unless that was the in-bed chat or a different screen is now
 * showing.
 */
package dev.nortavo.voicemessages.client.gui.chat

import dev.nortavo.voicemessages.client.session.SendTarget
import dev.nortavo.voicemessages.client.session.VoiceMessageSession

import net.minecraft.client.Minecraft
import net.minecraft.client.gui.screens.ChatScreen
import net.minecraft.client.gui.screens.InBedChatScreen
import net.minecraft.client.gui.screens.Screen

fun VoiceMessageSession.sendAndCloseChat(target: SendTarget) {
    val chat = (currentScreen() as? ChatScreen)?.takeUnless { it is InBedChatScreen }
    send(target) {
        if (chat != null && currentScreen() == chat) chat.onClose()
    }
}

private fun currentScreen(): Screen? = Minecraft.getInstance().gui.screen()
