/*
 * Draws the animated voice blob in two steps. First it writes the blob's parameters into the
 * shared waveform uniform buffer. Then it fills a square through a custom GUI pipeline whose
 * shaders use that buffer. The pipeline is built once, from a GUI snippet and a single
 * uniform-buffer binding.
 */
package dev.nortavo.voicemessages.client.gui.render

import com.mojang.blaze3d.pipeline.BindGroupLayout
import com.mojang.blaze3d.pipeline.RenderPipeline
import com.mojang.blaze3d.shaders.UniformType
import dev.nortavo.voicemessages.client.modResource
import dev.nortavo.voicemessages.client.mixin.RenderPipelinesAccessor
import java.awt.Color
import net.minecraft.resources.Identifier
import org.joml.Vector2f
import su.plo.lib.mod.client.compat.vulkan.VulkanCompat
import su.plo.lib.mod.client.render.gui.GuiColorPipeline
import su.plo.lib.mod.client.render.gui.GuiRenderContext

/**
 * Draws a blob modulated by [shape] in [color], in a square of [outerSize] centered at
 * ([centerX], [centerY]). [amplitude] and [blobAlpha] are clamped to 0..1.
 * Does nothing when Vulkan is in use.
 */
fun GuiRenderContext.renderCircleWaveform(
    centerX: Int,
    centerY: Int,
    circleSize: Int,
    outerSize: Int,
    amplitude: Float,
    shape: WaveformShape,
    color: Color,
    blobAlpha: Float,
) {
    if (!isWaveformAvailable()) return

    // Centers the square, e.g. outerSize 40 at centerX 100 gives left 80 and right 120; an odd
    // size puts the extra pixel on the right, since 41 gives left 80 and right 121.
    val left = centerX - outerSize / 2
    val top = centerY - outerSize / 2
    val right = left + outerSize
    val bottom = top + outerSize

    writeParameters(shape.radii, amplitude.coerceIn(0F, 1F), outerSize, circleSize, blobAlpha.coerceIn(0F, 1F), transformedRect(left, top, right, bottom))
    fill(left, top, right, bottom, color, WAVEFORM_PIPELINE)
}

private fun GuiRenderContext.transformedRect(
    left: Int,
    top: Int,
    right: Int,
    bottom: Int,
): WaveformRect {
    // Maps the corners through the current pose stack, so the shader gets the rectangle after any
    // GUI translation or scale.
    val start = stack.transformPosition(left.toFloat(), top.toFloat(), Vector2f())
    val end = stack.transformPosition(right.toFloat(), bottom.toFloat(), Vector2f())
    return WaveformRect(start.x, start.y, end.x - start.x, end.y - start.y)
}

private fun isWaveformAvailable(): Boolean =
    !VulkanCompat.hasVulkan()

private fun writeParameters(
    radii: FloatArray,
    amplitude: Float,
    outerSize: Int,
    circleSize: Int,
    blobAlpha: Float,
    rect: WaveformRect,
) {
    WaveformUniforms.write(radii, amplitude, outerSize, circleSize, blobAlpha, rect)
}

private val WAVEFORM_SHADER: Identifier = modResource("core/waveform")

/**
 * Built once, when this file's top-level values are initialized, and reused for every blob.
 */
private val WAVEFORM_PIPELINE = GuiColorPipeline(
    RenderPipeline.builder(RenderPipelinesAccessor.`voicemessages$guiSnippet`())
        .withLocation(modResource("pipeline/waveform"))
        .withVertexShader(WAVEFORM_SHADER)
        .withFragmentShader(WAVEFORM_SHADER)
        .withBindGroupLayout(
            BindGroupLayout.builder()
                .withUniform(WAVEFORM_UNIFORM, UniformType.UNIFORM_BUFFER)
                .build()
        )
        .build()
)
