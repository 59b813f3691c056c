/*
 * The waveform of a recording for display: the recording's samples split into equal runs, one bar
 * each, and each bar's level the loudest sample of its run.
 */
package dev.nortavo.voicemessages.playback

import kotlin.math.abs

/** One level in 0..1 per bar over all samples of [frames]; a bar with no samples is 0. */
fun generateWaveform(frames: List<ShortArray>, bars: Int): List<Double> {
    val total = frames.sumOf { it.size }
    val levels = DoubleArray(bars)
    var position = 0
    for (frame in frames) {
        for (sample in frame) {
            val bar = (position.toLong() * bars / total).toInt()
            levels[bar] = maxOf(levels[bar], abs(sample.toInt()) / 32768.0)
            position++
        }
    }
    return levels.asList()
}
