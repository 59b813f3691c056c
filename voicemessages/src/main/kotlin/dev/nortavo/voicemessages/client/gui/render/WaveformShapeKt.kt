package dev.nortavo.voicemessages.client.gui.render

/** Number of segments around the blob's rim. */
const val WAVEFORM_SEGMENTS = 8

/** Smallest radius a segment can get. */
internal const val MIN_RADIUS = 0.6f

/** Morph period with no audio. */
internal const val IDLE_SECONDS = 1.2f

/** Morph period at full amplitude. */
internal const val SPEAKING_SECONDS = 0.18f

/** Relative per-segment jitter of the morph period. */
internal const val SPREAD = 0.35f
