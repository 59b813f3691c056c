/*
 * Stand-in for Plasmo Voice's audio helpers (not served by any registry).
 */
package su.plo.voice.api.util

import kotlin.math.log10
import kotlin.math.sqrt

object AudioUtil {
    /**
     * The level of [length] samples from [offset] in decibels relative to full scale, from -127
     * (silence) to 0.
     */
    @JvmStatic
    fun calculateAudioLevel(samples: ShortArray, offset: Int, length: Int): Double {
        if (length <= 0) return -127.0
        var sum = 0.0
        for (i in offset until offset + length) {
            val sample = samples[i] / 32768.0
            sum += sample * sample
        }
        val rms = sqrt(sum / length)
        return if (rms == 0.0) -127.0 else (20 * log10(rms)).coerceIn(-127.0, 0.0)
    }
}
