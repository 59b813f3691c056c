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
}
