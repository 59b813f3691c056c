/*
 * Lays out the draft row under the chat as a delete button on the left, a send button against the
 * right edge and the draft track filling the gap between them, each separated by ELEMENTS_GAP.
 * Delete discards the current session's draft if there is one, and the buttons take their size
 * from the bar height.
 */
package dev.nortavo.voicemessages.client.gui.chat

import dev.nortavo.voicemessages.client.VoiceMessagesClient
import dev.nortavo.voicemessages.client.gui.menu.SenderMenu
import dev.nortavo.voicemessages.client.gui.render.DANGER_COLOR
import dev.nortavo.voicemessages.client.gui.widget.AbstractWidget
import dev.nortavo.voicemessages.client.gui.widget.CompositeWidget
import dev.nortavo.voicemessages.client.gui.widget.IconButton
import dev.nortavo.voicemessages.client.modResource
import net.minecraft.network.chat.Component

private const val ELEMENTS_GAP = 2

class DraftBar(
    x: Int,
    y: Int,
    width: Int,
    height: Int,
    menu: SenderMenu,
) : CompositeWidget(x, y, width, height, Component.empty()) {

    private val delete: IconButton =
        IconButton(
            x, y, height, "pv.addon.voice_messages.chat.delete",
            modResource("textures/gui/sprites/delete.png"),
            onPress = {
                VoiceMessagesClient.session?.discard()
            },
            color = DANGER_COLOR,
        )

    private val send: SendButton =
        SendButton(x + width - height, y, height, menu)

    private val track: DraftTrack =
        DraftTrack(x, y, 0, height)

    override val children: List<AbstractWidget> = listOf(delete, track, send)

    /**
     * The track is built with width 0 and placed only once delete and send have their positions.
     * For x 0, width 100, height 12 and a delete button 12 wide, send sits at 88, the track starts
     * at 14 and is 72 wide.
     */
    init {
        track.x = delete.x + delete.width + ELEMENTS_GAP
        track.width = send.x - ELEMENTS_GAP - track.x
    }

}
