/*
 * A popup that shows one MenuPage at a time and places it above and to the left of an anchor
 * point. `toggle` records the anchor and opens the senders page. Pages switch to another page or
 * close the menu through `context`. `open` calls `removed()` on the old page before replacing it,
 * and `close` clears the page before calling `removed()`. The page is measured and placed when it
 * opens and again on every frame. While the menu is open it takes all input, and a click outside
 * the page closes it. The menu also closes itself when there is no session with a draft.
 */
package dev.nortavo.voicemessages.client.gui.menu

import dev.nortavo.voicemessages.client.VoiceMessagesClient
import dev.nortavo.voicemessages.client.gui.widget.AbstractWidget
import dev.nortavo.voicemessages.client.gui.widget.CharInput
import dev.nortavo.voicemessages.client.gui.widget.KeyInput
import dev.nortavo.voicemessages.client.gui.widget.MouseInput
import dev.nortavo.voicemessages.client.gui.widget.charTyped
import dev.nortavo.voicemessages.client.gui.widget.keyPressed
import dev.nortavo.voicemessages.client.gui.widget.mouseClicked
import dev.nortavo.voicemessages.client.session.ClientSender
import dev.nortavo.voicemessages.client.session.VoiceMessageSession

import net.minecraft.client.Minecraft
import net.minecraft.client.gui.GuiGraphicsExtractor
import net.minecraft.client.gui.narration.NarrationElementOutput
import net.minecraft.network.chat.Component

private const val SCREEN_MARGIN = 2

private const val ANCHOR_GAP = 1

class SenderMenu : AbstractWidget(0, 0, 0, 0, Component.empty()) {

    /**
     * A null page means the menu is closed, and `isOpen` and `visible` follow this value.
     */
    private var page: MenuPage? = null
    /**
     * The menu's right edge lines up with `anchorRight`, and its bottom sits just above
     * `anchorTop`.
     */
    private var anchorRight = 0
    private var anchorTop = 0

    init {
        visible = false
    }

    /**
     * Both show methods return early when there is no session, so a page is never opened without a
     * draft.
     */
    private val context = object : MenuContext {
        override fun showSenders() {
            val session = session() ?: return
            open(SendersPage(this, session))
        }

        override fun showArguments(sender: ClientSender) {
            val session = session() ?: return
            open(ArgumentsPage(this, session, sender))
        }

        override fun close() = this@SenderMenu.close()
    }

    val isOpen: Boolean get() = page != null

    override fun extractWidgetRenderState(
        guiGraphics: GuiGraphicsExtractor,
        mouseX: Int,
        mouseY: Int,
        partialTick: Float,
    ) {
        // This check runs on every frame, so the menu closes once the recorder's draft is gone.
        if (session() == null) {
            close()
            return
        }
        val page = page ?: return
        guiGraphics.nextStratum()
        // Placing the page again on every frame keeps its size and position in step with changes
        // to the screen width and the sender list.
        page.place()
        page.extractRenderState(guiGraphics, mouseX, mouseY, partialTick)
    }

    override fun handleMouseClicked(input: MouseInput): Boolean {
        val page = page ?: return false
        // Clicks outside the page close the menu but still return true, so they never reach the
        // widgets underneath.
        if (session() == null || !page.isMouseOver(input.x, input.y)) {
            close()
        } else {
            page.mouseClicked(input)
        }
        return true
    }

    /**
     * Key and character input is consumed while the menu is open, even when the page does not act
     * on it.
     */
    override fun handleKeyPressed(input: KeyInput): Boolean {
        val page = page ?: return false
        page.keyPressed(input)
        return true
    }

    override fun handleCharTyped(input: CharInput): Boolean {
        val page = page ?: return false
        page.charTyped(input)
        return true
    }

    override fun mouseScrolled(mouseX: Double, mouseY: Double, scrollX: Double, scrollY: Double): Boolean {
        val page = page ?: return false
        page.mouseScrolled(mouseX, mouseY, scrollX, scrollY)
        return true
    }

    override fun updateWidgetNarration(output: NarrationElementOutput) = Unit

    fun toggle(anchorRight: Int, anchorTop: Int) {
        // A second call closes the menu whatever anchor is passed.
        if (isOpen) {
            close()
            return
        }
        this.anchorRight = anchorRight
        this.anchorTop = anchorTop
        context.showSenders()
    }

    fun close() {
        val page = page ?: return
        // The page is cleared before `removed()` runs. If `removed()` calls `close` again, the
        // null check makes it return at once.
        this.page = null
        visible = false
        page.removed()
    }

    private fun open(page: MenuPage) {
        // The outgoing page gets `removed()` before the new page replaces it.
        this.page?.removed()
        this.page = page
        visible = true
        page.place()
    }

    private fun MenuPage.place() {
        val size = measure()
        val screenWidth = Minecraft.getInstance().window.guiScaledWidth
        // The width is capped to the screen width minus both margins. For example, a screen 320
        // wide allows at most 316.
        val pageWidth = size.contentWidth.coerceAtMost(screenWidth - SCREEN_MARGIN * 2)
        // Each row is 17 pixels tall, the same as MenuRow's height, plus 1 extra pixel. Three rows
        // give a height of 52.
        val pageHeight = size.rows * ITEM_HEIGHT + 1

        // For example, with `anchorRight` at 300 and a width of 100, x is 200. With `anchorTop` at
        // 250 and a height of 52, y is 197. Either value is raised to 2 when it would fall below
        // the margin.
        setRectangle(
            pageWidth,
            pageHeight,
            (anchorRight - pageWidth).coerceAtLeast(SCREEN_MARGIN),
            (anchorTop - ANCHOR_GAP - pageHeight).coerceAtLeast(SCREEN_MARGIN),
        )
        // `arrange` runs after `setRectangle`, so it works with the new bounds.
        arrange()
    }

    /**
     * A session counts only while its recorder holds a draft.
     */
    private fun session(): VoiceMessageSession? =
        VoiceMessagesClient.session?.takeIf { it.recorder.draft != null }
}
