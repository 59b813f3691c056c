/*
 * The host driving the Minecraft client stand-in, for the example and the tests: it starts the
 * client through the Fabric stand-in, opens and closes the chat screen, sends the mouse, keys and
 * typed text to the open screen at GUI coordinates, renders frames, saves them as PNG and lists the
 * screen's widgets as text. Everything runs on the client thread, as the game's input and drawing do,
 * and a frame is drawn before each input, as the game draws frames between inputs.
 */
package stubs.minecraft

import net.minecraft.client.Minecraft
import net.minecraft.client.gui.GuiGraphicsExtractor
import net.minecraft.client.gui.components.AbstractWidget
import net.minecraft.client.gui.screens.ChatScreen
import net.minecraft.client.gui.screens.Screen
import net.minecraft.client.input.CharacterEvent
import net.minecraft.client.input.KeyEvent
import net.minecraft.client.input.MouseButtonEvent
import stubs.fabric.FabricLoader
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO

object ClientDriver {
    private val minecraft: Minecraft get() = Minecraft.getInstance()
    private var mouseX = 0.0
    private var mouseY = 0.0
    private var heldButton = -1

    /** Starts the client: the Fabric stand-in calls the mods' client entrypoints (once). */
    fun start() = FabricLoader.startClient()

    /** The open screen, null while none is. */
    fun screen(): Screen? = onClient { minecraft.gui.screen() }

    /** Opens the chat screen, with [text] in its input. */
    fun openChat(text: String = "") = onClient { minecraft.setScreen(ChatScreen(text)) }

    /** Closes the open screen as the game does (its `onClose`). */
    fun closeChat() = onClient { minecraft.gui.screen()?.onClose() }

    /** Presses [button] (0 left, 1 right) at ([x], [y]). */
    fun press(x: Double, y: Double, button: Int = 0): Boolean = input {
        mouseX = x
        mouseY = y
        heldButton = button
        minecraft.gui.screen()?.mouseClicked(MouseButtonEvent(x, y, button), false) ?: false
    }

    /** Moves the held button to ([x], [y]). */
    fun drag(x: Double, y: Double): Boolean = input {
        val moved = MouseButtonEvent(x, y, heldButton)
        val (dx, dy) = x - mouseX to y - mouseY
        mouseX = x
        mouseY = y
        heldButton >= 0 && minecraft.gui.screen()?.mouseDragged(moved, dx, dy) == true
    }

    /** Releases the held button at ([x], [y]). */
    fun release(x: Double, y: Double): Boolean = input {
        mouseX = x
        mouseY = y
        val button = heldButton.also { heldButton = -1 }
        button >= 0 && minecraft.gui.screen()?.mouseReleased(MouseButtonEvent(x, y, button)) == true
    }

    /** Presses and releases [button] at ([x], [y]); true when the press was taken. */
    fun click(x: Double, y: Double, button: Int = 0): Boolean = press(x, y, button).also { release(x, y) }

    /** Turns the wheel by [amount] notches (positive is up) at ([x], [y]). */
    fun scroll(x: Double, y: Double, amount: Double): Boolean = input {
        minecraft.gui.screen()?.mouseScrolled(x, y, 0.0, amount) ?: false
    }

    /** Presses the GLFW key [key] with the GLFW [modifiers]. */
    fun key(key: Int, modifiers: Int = 0): Boolean = input {
        minecraft.gui.screen()?.keyPressed(KeyEvent(key, modifiers)) ?: false
    }

    /** Types [text], one character at a time. */
    fun type(text: String) = input {
        text.codePoints().forEach { minecraft.gui.screen()?.charTyped(CharacterEvent(it)) }
    }

    /** Draws a frame of the open screen over a dark backdrop, the mouse where it was last sent; returns its draw list. */
    fun render(): GuiGraphicsExtractor = onClient {
        val window = minecraft.window
        val graphics = GuiGraphicsExtractor(BufferedImage(window.guiScaledWidth, window.guiScaledHeight, BufferedImage.TYPE_INT_ARGB))
        graphics.fill(0, 0, window.guiScaledWidth, window.guiScaledHeight, BACKDROP)
        minecraft.gui.screen()?.extractRenderState(graphics, mouseX.toInt(), mouseY.toInt(), 0f)
        graphics.drawTooltip(minecraft.font)
        graphics
    }

    /** Renders a frame and saves it to [file] as PNG, each GUI pixel [scale] x [scale] pixels; returns the file. */
    fun screenshot(file: File, scale: Int = 3): File {
        val frame = render().image
        val scaled = BufferedImage(frame.width * scale, frame.height * scale, BufferedImage.TYPE_INT_ARGB)
        scaled.createGraphics().apply { drawImage(frame, 0, 0, scaled.width, scaled.height, null); dispose() }
        file.absoluteFile.parentFile.mkdirs()
        ImageIO.write(scaled, "png", file)
        return file
    }

    /** The open screen's widgets as a fresh frame shows them, one a line: `<class simple name> <x> <y> <width> <height> <visible>`. */
    fun widgets(): String = input {
        minecraft.gui.screen()?.children().orEmpty().filterIsInstance<AbstractWidget>().joinToString("\n") {
            "${it.javaClass.simpleName} ${it.x} ${it.y} ${it.width} ${it.height} ${it.visible}"
        }
    }

    /** Waits up to [timeoutMillis] for [condition], checked on the client thread; false when it never held. */
    fun waitFor(timeoutMillis: Long = 5000, condition: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + timeoutMillis
        while (!onClient(condition)) {
            if (System.currentTimeMillis() > end) return false
            Thread.sleep(10)
        }
        return true
    }

    /** Draws a frame, then runs the input [task] on the client thread. */
    private fun <T> input(task: () -> T): T = onClient {
        render()
        task()
    }

    /** Runs [task] on the client thread (at once when already there) and returns its result. */
    fun <T> onClient(task: () -> T): T =
        if (onClientThread.get()) task() else minecraft.runOnClientThread {
            onClientThread.set(true)
            try {
                task()
            } finally {
                onClientThread.set(false)
            }
        }

    private val onClientThread = ThreadLocal.withInitial { false }

    private const val BACKDROP = 0xFF30343A.toInt()
}
