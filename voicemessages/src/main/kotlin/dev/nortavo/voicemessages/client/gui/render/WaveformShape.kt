/*
 * Animates one radius per rim segment between random targets, so a drawn blob keeps changing
 * shape. Each advance moves every segment's progress by the elapsed time divided by that segment's
 * own period, and the renderer then passes radii to the shader.
 */
package dev.nortavo.voicemessages.client.gui.render

import kotlin.random.Random

/** An amorphous blob whose silhouette slides continuously toward random shapes, faster with higher amplitude. */
class WaveformShape(private val random: Random = Random.Default) {

    /** Current per-segment radii (0..1) — feed into the waveform shader. */
    val radii = FloatArray(WAVEFORM_SEGMENTS) { randomRadius() }

    // The shape slews from `from` to `to`, so every segment is always mid-morph.
    private val from = FloatArray(WAVEFORM_SEGMENTS) { radii[it] }
    private val to = FloatArray(WAVEFORM_SEGMENTS) { randomRadius() }
    private val progress = FloatArray(WAVEFORM_SEGMENTS)

    // Per-segment period multiplier, so the segments drift out of step.
    private val spread = FloatArray(WAVEFORM_SEGMENTS) { randomSpread() }

    fun advance(amplitude: Float, delta: Float) {
        // Louder speech morphs faster.
        val seconds = IDLE_SECONDS + (SPEAKING_SECONDS - IDLE_SECONDS) * amplitude.coerceIn(0F, 1F)

        for (i in radii.indices) {
            // At amplitude 0 the period is 1.2 and at full amplitude it is 0.18, each scaled by a
            // spread within 0.65..1.35; progress per call is delta divided by that period.
            progress[i] += delta / (seconds * spread[i])

            // When a segment reaches its target it restarts from that target toward a new random
            // radius and spread, and any progress past 1 is dropped.
            if (progress[i] >= 1F) {
                progress[i] = 0F
                from[i] = to[i]
                to[i] = randomRadius()
                spread[i] = randomSpread()
            }

            radii[i] = from[i] + (to[i] - from[i]) * progress[i]
        }
    }

    private fun randomRadius() = MIN_RADIUS + random.nextFloat() * (1F - MIN_RADIUS)

    private fun randomSpread(): Float = 1F + (random.nextFloat() * 2F - 1F) * SPREAD
}
