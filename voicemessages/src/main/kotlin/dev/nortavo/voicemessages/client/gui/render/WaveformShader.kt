/*
 * Keeps the waveform shader program in a shared mutable slot that render code checks before
 * drawing. Registration runs a caller-supplied action. If that action throws any exception, the
 * slot is cleared and the error is logged instead of propagating.
 */
package dev.nortavo.voicemessages.client.gui.render

import com.mojang.logging.LogUtils
import dev.nortavo.voicemessages.client.modResource
import net.minecraft.class_290
import net.minecraft.class_293
import net.minecraft.class_2960
import net.minecraft.class_5944
import org.slf4j.Logger

/**
 * Holds the `waveform` [class_5944] once it is loaded. A failed registration leaves it unset.
 */
object WaveformShader {
    val LOCATION: class_2960 = modResource("waveform")

    val VERTEX_FORMAT: class_293 = class_290.field_1576

    private val logger: Logger = LogUtils.getLogger()

    var instance: class_5944? = null

    /**
     * This method never assigns instance on success; only the supplied action can set it.
     */
    fun register(registration: () -> Unit) {
        try {
            registration()
        } catch (e: Exception) {
            instance = null
            logger.error("Failed to load waveform shader", e)
        }
    }
}
