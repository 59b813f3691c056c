/*
 * Defines a render type whose setup step applies each shard in list order and whose clear step
 * clears them again, so draws through it get the waveform shader plus the listed states. The
 * shader shard reads WaveformShader.instance through a lambda.
 */
package dev.nortavo.voicemessages.client.gui.render

import net.minecraft.class_1921
import net.minecraft.class_293
import net.minecraft.class_4668

/**
 * The render type the [WaveformShader] draws through. Its shards are set up before the draw and
 * cleared after it.
 */
class WaveformRenderType private constructor(
    shards: List<class_4668>,
) : class_1921(
        "pv_addon_voice_messages:waveform",
        WaveformShader.VERTEX_FORMAT,
        class_293.class_5596.field_27382,
        1536,
        false,
        false,
        { shards.forEach { it.method_23516() } },
        { shards.forEach { it.method_23518() } },
    ) {
    // The lambda reads WaveformShader.instance when it is invoked, not when this constructor runs,
    // so it returns whatever is stored at that time.
    constructor() : this(
        listOf(
            class_4668.class_5942 { WaveformShader.instance },
            class_1921.field_21370,
            class_1921.field_21348,
        ),
    )
}
