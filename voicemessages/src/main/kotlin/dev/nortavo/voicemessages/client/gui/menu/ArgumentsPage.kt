/*
 * Shows the menu page where the user types arguments for an already chosen sender, requests
 * suggestions for that text and resolves the target before sending. Every text change goes through
 * onInputChanged, which clears the error, hides the old list and starts a suggest request. Only
 * the newest request's response is kept in lastSuggestions and shown as a SuggestionsList, and the
 * list's selected entry is echoed as ghost text in the edit box. Submitting trims the text and
 * resolves it through the session, then either shows the failure as an error row or closes the
 * menu and sends. removed() sets a flag and cancels both jobs so that late callbacks do nothing.
 */
package dev.nortavo.voicemessages.client.gui.menu

import dev.nortavo.voicemessages.channel.codec.SuggestResponse
import dev.nortavo.voicemessages.client.gui.chat.SEND_COLOR
import dev.nortavo.voicemessages.client.gui.chat.SEND_ICON
import dev.nortavo.voicemessages.client.gui.chat.sendAndCloseChat
import dev.nortavo.voicemessages.client.gui.render.DANGER_COLOR
import dev.nortavo.voicemessages.client.gui.render.TEXT_HEIGHT
import dev.nortavo.voicemessages.client.session.ClientSender
import dev.nortavo.voicemessages.client.session.SendTarget
import dev.nortavo.voicemessages.client.session.VoiceMessageSession
import dev.nortavo.voicemessages.client.session.failureText

import net.minecraft.client.Minecraft
import net.minecraft.client.gui.Font
import net.minecraft.client.gui.GuiGraphicsExtractor
import net.minecraft.client.gui.components.AbstractWidget
import net.minecraft.client.gui.components.EditBox
import net.minecraft.network.chat.Component

import org.lwjgl.glfw.GLFW

import su.plo.lib.mod.client.Inputs
import su.plo.lib.mod.client.render.Colors
import su.plo.lib.mod.client.render.gui.GuiRenderContext
import kotlinx.coroutines.Job

internal class ArgumentsPage(
    private val menu: MenuContext,
    private val session: VoiceMessageSession,
    private val sender: ClientSender,
) : MenuPage() {
    private val font: Font = Minecraft.getInstance().font
    /**
     * The edit box is borderless and 8 px high, and its real position and width are set in
     * arrange().
     */
    private val input = EditBox(font, 0, 0, 0, TEXT_HEIGHT, Component.empty()).apply {
        setBordered(false)
        setMaxLength(MAX_INPUT_LENGTH)
    }
    private val back = MenuRow(Component.literal("<"), centered = true) { menu.showSenders() }
    private val send = MenuIconButton(
        Component.translatable("pv.addon.voice_messages.chat.send"),
        SEND_ICON,
        SEND_COLOR,
    ) { submit() }

    /**
     * Lets onInputChanged skip calls that report an unchanged value.
     */
    private var lastValue: String? = null
    private var suggestions: SuggestionsList? = null
    /**
     * Pairs the text a request was made for with its response, so that a stored response is shown
     * only while the input still equals that text.
     */
    private var lastSuggestions: Pair<String, SuggestResponse>? = null
    /**
     * Set only while useSuggestion writes into the box, so the open list survives its own change
     * instead of being hidden and requested again.
     */
    private var keepSuggestions = false
    /**
     * Incremented on each request; a callback whose captured number no longer matches belongs to
     * an outdated request.
     */
    private var suggestGeneration = 0
    private var suggestJob: Job? = null
    private var resolveJob: Job? = null

    private var error: Component? = null
    private var removed = false

    init {
        // Restores the earlier arguments only if the session's current target uses this same
        // sender; otherwise the box starts empty.
        input.value = session.target?.takeIf { it.sender == sender }?.arguments ?: ""
        input.moveCursorToEnd(false)
        input.isFocused = true
        input.setResponder(::onInputChanged)
        // The responder does not run for the value set above, so the first suggest request is
        // started by hand here.
        onInputChanged(input.value)
    }

    override val children: List<AbstractWidget>
        get() = listOfNotNull(suggestions, back, send, input)

    private val suggestionRows: Int
        get() = suggestions?.visibleCount ?: 0

    /**
     * Rows stack from the top as suggestions, then an optional error row, then the input row; with
     * 3 visible suggestions and an error, the input sits on row 4.
     */
    private val inputRow: Int
        get() = suggestionRows + (if (error != null) 1 else 0)

    override fun extractWidgetRenderState(guiGraphics: GuiGraphicsExtractor, mouseX: Int, mouseY: Int, partialTick: Float) {
        val gui = GuiRenderContext(guiGraphics)
        gui.fillFrame(this)

        error?.let {
            val row = rowTop(suggestionRows)
            gui.fillRow(x, row, right, highlighted = false)
            gui.drawString(it.visualOrderText, x + TEXT_PADDING, textY(row), DANGER_COLOR)
        }

        // Fills the strip between the back and send buttons behind the edit box, one pixel shorter
        // than ITEM_HEIGHT to match fillRow.
        gui.fill(back.right, back.y, send.x, back.y + ITEM_HEIGHT - 1, ITEM_COLOR)

        // The sender's hint is drawn only while the field is empty and no list is open.
        if (input.value.isEmpty() && suggestions == null) {
            sender.argumentsHint?.let { gui.drawString(it.visualOrderText, input.x, input.y, Colors.GRAY) }
        }

        super.extractWidgetRenderState(guiGraphics, mouseX, mouseY, partialTick)
    }

    override fun measure(): MenuSize {
        // The width fits the widest suggestion or the error, plus padding on both sides, and never
        // drops below MIN_ARGUMENTS_WIDTH; a widest entry of 200 px gives 210.
        val suggestionWidth = suggestions?.items?.maxOf(font::width) ?: 0
        val errorWidth = error?.let(font::width) ?: 0
        return MenuSize(
            contentWidth = maxOf(MIN_ARGUMENTS_WIDTH, suggestionWidth.coerceAtLeast(errorWidth) + 2 * TEXT_PADDING),
            rows = inputRow + 1,
        )
    }

    override fun arrange() {
        suggestions?.setRectangle(width, suggestionRows * ITEM_HEIGHT, x, rowTop(0))

        val inputTop = rowTop(inputRow)
        back.setRectangle(ITEM_HEIGHT, ITEM_HEIGHT, x, inputTop)
        send.setRectangle(ITEM_HEIGHT, ITEM_HEIGHT, right - ITEM_HEIGHT, inputTop)

        input.x = back.right + TEXT_PADDING
        input.y = textY(inputTop)

        val inputWidth = send.x - TEXT_PADDING - input.x
        if (input.width != inputWidth) {
            input.width = inputWidth
            // Re-applies the cursor after a width change so the box updates its scrolled view for
            // the new width.
            input.cursorPosition = input.cursorPosition
        }
    }

    override fun removed() {
        // Async callbacks check this flag, so nothing changes the page after it has been removed.
        removed = true
        input.isFocused = false
        suggestJob?.cancel()
        resolveJob?.cancel()
    }

    override fun handleKey(keyCode: Int, modifiers: Int): Boolean = when (keyCode) {
        GLFW.GLFW_KEY_ESCAPE -> {
            // The first Escape closes an open list, and only a second one closes the menu.
            if (suggestions != null) hideSuggestions() else menu.close()
            true
        }

        GLFW.GLFW_KEY_ENTER, GLFW.GLFW_KEY_KP_ENTER -> {
            submit()
            true
        }

        GLFW.GLFW_KEY_TAB -> {
            val suggestions = suggestions
            // Tab with no list open brings back the last response if it still matches the input;
            // with a list open, it moves the selection (Shift goes backwards) when tabCycles is
            // set, then applies it.
            if (suggestions == null) {
                showLastSuggestions()
            } else {
                if (suggestions.tabCycles) {
                    suggestions.cycle(if (Inputs.hasShiftDown(modifiers)) -1 else 1)
                }
                useSuggestion(suggestions)
            }
            true
        }

        GLFW.GLFW_KEY_UP -> {
            suggestions?.let { cycleSuggestion(it, -1) }
            true
        }

        GLFW.GLFW_KEY_DOWN -> {
            suggestions?.let { cycleSuggestion(it, 1) }
            true
        }

        // Backspace on an empty field returns to the sender list and consumes the key; otherwise
        // it returns false so the edit box deletes normally.
        GLFW.GLFW_KEY_BACKSPACE -> input.value.isEmpty().also { if (it) menu.showSenders() }

        else -> false
    }

    private fun submit() {
        // Repeated submits are ignored while a resolve is still running.
        if (resolveJob?.isActive == true) return

        val target = SendTarget(sender, input.value.trim())
        resolveJob = session.resolve(target) { response ->
            if (removed) return@resolve

            val failure = response.failure
            // A failure becomes the error row, which makes measure() add one row until the text
            // changes.
            if (failure != null) {
                error = failureText(failure, response.message)
            } else {
                // The menu is closed before the message is sent on the resolved target.
                menu.close()
                session.sendAndCloseChat(target)
            }
        }
    }

    private fun onInputChanged(value: String) {
        if (value == lastValue) return
        lastValue = value
        error = null

        // Error clearing above still applies to values written by useSuggestion.
        if (keepSuggestions) return

        hideSuggestions()
        requestSuggestions(value)
    }

    private fun requestSuggestions(value: String) {
        // The previous request is cancelled, and the generation counter also guards against its
        // response arriving anyway.
        suggestJob?.cancel()
        val generation = ++suggestGeneration

        suggestJob = session.suggest(sender, value) { response ->
            // responses from outdated requests are dropped
            if (removed || generation != suggestGeneration) return@suggest

            lastSuggestions = value to response
            showLastSuggestions()
        }
    }

    private fun showLastSuggestions() {
        val (requestedText, response) = lastSuggestions ?: return
        // Nothing is shown if the input has changed since the request or the response holds no
        // suggestions.
        if (requestedText != input.value || response.suggestions.isEmpty()) return

        suggestions = SuggestionsList(requestedText, response, ::refreshInputSuggestion, ::useSuggestion)
        refreshInputSuggestion()
    }

    private fun hideSuggestions() {
        suggestions = null
        // Also clears the ghost text in the edit box.
        input.setSuggestion(null)
    }

    private fun cycleSuggestion(suggestions: SuggestionsList, direction: Int) {
        suggestions.cycle(direction, false)
        refreshInputSuggestion()
    }

    fun useSuggestion(suggestions: SuggestionsList) {
        // The cursor target is read from the list before the box's value is replaced.
        val cursor = suggestions.cursorAfterUse
        keepSuggestions = true
        input.value = suggestions.applied
        input.cursorPosition = cursor
        // Setting the highlight to the cursor leaves no text selected.
        input.setHighlightPos(cursor)
        keepSuggestions = false

        suggestions.markUsed()
        refreshInputSuggestion()
    }

    fun refreshInputSuggestion() {
        val applied = suggestions?.applied
        // Only the part of the applied text beyond the typed text is shown as ghost text: with
        // input "pl" and applied "player" it shows "ayer", and it shows nothing if the input is
        // not a prefix.
        input.setSuggestion(if (applied != null && applied.startsWith(input.value)) applied.substring(input.value.length) else null)
    }
}

/**
 * Minimum page width in pixels.
 */
private const val MIN_ARGUMENTS_WIDTH = 160

/**
 * Maximum number of characters the edit box accepts.
 */
private const val MAX_INPUT_LENGTH = 256
