/*
 * Stand-in for the Minecraft client (not served by any registry): the single instance, its client
 * thread, which runs what `execute` is given in order, and the connection while one is open.
 */
package net.minecraft.client

import net.minecraft.client.multiplayer.ClientPacketListener
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

class Minecraft private constructor() {
    private val clientThread = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "Render thread").apply { isDaemon = true }
    }

    /** The connection to the server, null while not connected. */
    @Volatile
    var connection: ClientPacketListener? = null

    /** Runs [task] on the client thread. */
    fun execute(task: Runnable) {
        clientThread.execute(task)
    }

    /** Runs [task] on the client thread and waits for it; for the host driving the client. */
    fun <T> runOnClientThread(task: () -> T): T = clientThread.submit(task).get(10, TimeUnit.SECONDS)

    companion object {
        private val instance = Minecraft()

        @JvmStatic
        fun getInstance(): Minecraft = instance
    }

    // The GUI side of the client: its window, font, sounds and the open screen.

    /** The game window. */
    val window = com.mojang.blaze3d.platform.Window()

    /** The font every screen draws with. */
    val font = net.minecraft.client.gui.Font()

    /** The UI sounds. */
    val soundManager = net.minecraft.client.sounds.SoundManager()

    /** The in-game GUI, which holds the open screen. */
    val gui = net.minecraft.client.gui.Gui()

    /** Shows [screen] (null for none): the open one is removed first, the new one is built for the window. */
    fun setScreen(screen: net.minecraft.client.gui.screens.Screen?) {
        gui.current?.removed()
        gui.current = screen
        screen?.init(window.guiScaledWidth, window.guiScaledHeight)
    }
}
