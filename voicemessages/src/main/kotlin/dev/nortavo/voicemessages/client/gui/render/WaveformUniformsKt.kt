package dev.nortavo.voicemessages.client.gui.render

/** Name of the waveform uniform block in the shader. */
const val WAVEFORM_UNIFORM = "WaveformParams"
