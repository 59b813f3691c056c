/*
 * The first menu page, which lists the session's senders as MenuRows. The current target is
 * colored and starts out highlighted, and senders that take arguments get a ">" marker. A mouse
 * click or Enter on the highlighted row goes through `pick`, which either opens the arguments page
 * or closes the menu and sends. Up and Down change `highlighted`, which the rows read through
 * their `selected` callbacks.
 */
package dev.nortavo.voicemessages.client.gui.menu

import dev.nortavo.voicemessages.client.gui.chat.sendAndCloseChat
import dev.nortavo.voicemessages.client.session.ClientSender
import dev.nortavo.voicemessages.client.session.SendTarget
import dev.nortavo.voicemessages.client.session.VoiceMessageSession

import net.minecraft.client.Minecraft
import net.minecraft.client.gui.GuiGraphicsExtractor
import net.minecraft.client.gui.components.AbstractWidget

import org.lwjgl.glfw.GLFW

import su.plo.lib.mod.client.render.Colors
import su.plo.lib.mod.client.render.gui.GuiRenderContext

private const val MIN_SENDERS_WIDTH = 80

private const val SUBMENU_MARKER = ">"

internal class SendersPage(
    private val menu: MenuContext,
    private val session: VoiceMessageSession,
) : MenuPage() {

    private val font = Minecraft.getInstance().font
    /**
     * This is -1 when there is no target or the target is not in the list, so no row starts
     * highlighted.
     */
    private var highlighted = session.senders.indexOfFirst { it == session.target?.sender }

    /**
     * Rows are built once, so each row's color and marker are fixed at that point. Only the
     * highlight is read live.
     */
    override val children: List<AbstractWidget> = session.senders.mapIndexed { index, sender ->
        MenuRow(
            message = sender.displayName,
            color = if (sender == session.target?.sender) CURRENT_TARGET_COLOR else Colors.TEXT,
            marker = SUBMENU_MARKER.takeIf { sender.hasArguments },
            selected = { index == highlighted },
        ) { pick(sender) }
    }

    override fun extractWidgetRenderState(
        guiGraphics: GuiGraphicsExtractor,
        mouseX: Int,
        mouseY: Int,
        partialTick: Float,
    ) {
        GuiRenderContext(guiGraphics).fillFrame(this)
        super.extractWidgetRenderState(guiGraphics, mouseX, mouseY, partialTick)
    }

    override fun measure(): MenuSize {
        val widest = session.senders.maxOfOrNull { sender ->
            val marker = if (sender.hasArguments) 5 + font.width(SUBMENU_MARKER) else 0
            font.width(sender.displayName) + marker
        }
        // Adding 2 * TEXT_PADDING leaves 5 pixels of padding on each side. For example, a widest
        // label of 50 gives 60, which is then raised to 80. With no senders, `widest` is null, so
        // the size is 80 wide with 0 rows.
        return MenuSize((widest ?: 0).let { maxOf(MIN_SENDERS_WIDTH, it + 2 * TEXT_PADDING) }, session.senders.size)
    }

    override fun arrange() {
        children.forEachIndexed { index, row -> placeRow(row, index) }
    }

    override fun handleKey(keyCode: Int, modifiers: Int): Boolean {
        val count = session.senders.size
        when (keyCode) {
            GLFW.GLFW_KEY_ESCAPE -> menu.close()
            // When `highlighted` is -1, `getOrNull` returns null and Enter does nothing.
            GLFW.GLFW_KEY_ENTER, GLFW.GLFW_KEY_KP_ENTER -> session.senders.getOrNull(highlighted)?.let { pick(it) }
            // Down moves from -1 to 0, and from the last row it wraps back to 0.
            GLFW.GLFW_KEY_DOWN -> if (count > 0) highlighted = (highlighted + 1) % count
            // From -1 or 0, the value becomes -1, and `mod` turns that into `count - 1`. So Up
            // with nothing highlighted selects the last row.
            GLFW.GLFW_KEY_UP -> if (count > 0) highlighted = (maxOf(highlighted, 0) - 1).mod(count)
        }
        // Every key is reported as handled, including keys this page does not act on.
        return true
    }

    private fun pick(sender: ClientSender) {
        // A sender that takes arguments opens the arguments page. Any other sender closes the menu
        // first and is then sent to directly.
        if (sender.hasArguments) {
            menu.showArguments(sender)
        } else {
            menu.close()
            session.sendAndCloseChat(SendTarget(sender))
        }
    }
}
