/*
 * Draws an animated circle blob by clamping the inputs and computing the square around the center.
 * It then uploads the radii, scalars and pose-transformed bounds as shader uniforms and fills the
 * square through a pipeline built on the waveform render type. The uniforms must be written before
 * the fill, because the fill is the draw that reads them. The square is drawn only when the shader
 * exists and Vulkan isn't in use.
 */
package dev.nortavo.voicemessages.client.gui.render

import java.awt.Color
import org.joml.Matrix4f
import org.joml.Vector3f
import su.plo.lib.mod.client.compat.vulkan.VulkanCompat
import su.plo.lib.mod.client.render.gui.GuiColorPipeline
import su.plo.lib.mod.client.render.gui.GuiRenderContext
import kotlin.ranges.coerceIn

/**
 * Draws a circle blob with the [WaveformShader]. The rect is uploaded as shader uniforms and
 * filled through [WaveformRenderType]. Does nothing when the shader isn't available.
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

    // The square of side outerSize is centered on the point. For example, center 100 and size 40
    // give left 80 and right 120.
    val left = centerX - outerSize / 2
    val top = centerY - outerSize / 2

    // Amplitude and blobAlpha are clamped to [0, 1] before upload, so out-of-range callers can't
    // push the shader past its limits.
    writeParameters(
        shape.radii,
        amplitude.coerceIn(0f, 1f),
        outerSize,
        circleSize,
        blobAlpha.coerceIn(0f, 1f),
        transformedRect(left, top, left + outerSize, top + outerSize),
    )
    fill(left, top, left + outerSize, top + outerSize, color, WAVEFORM_PIPELINE)
}

/** The rect's bounds transformed by the current pose. */
private fun GuiRenderContext.transformedRect(
    left: Int,
    top: Int,
    right: Int,
    bottom: Int,
): WaveformRect {
    // The pose matrix carries any translation and scale on the stack, so the shader receives
    // screen-space bounds rather than local ones.
    val pose: Matrix4f = stack.method_23760().method_23761()
    val start = pose.transformPosition(left.toFloat(), top.toFloat(), 0f, Vector3f())
    val end = pose.transformPosition(right.toFloat(), bottom.toFloat(), 0f, Vector3f())
    // Width and height are the difference between the transformed corners, so they include the
    // pose's scale.
    return WaveformRect(
        start.x,
        start.y,
        end.x - start.x,
        end.y - start.y,
    )
}

/** The shader isn't used on Vulkan and has to be loaded. */
private fun isWaveformAvailable(): Boolean = !VulkanCompat.hasVulkan() && WaveformShader.instance != null

/** Uploads the shader's uniforms. */
private fun writeParameters(
    radii: FloatArray,
    amplitude: Float,
    outerSize: Int,
    circleSize: Int,
    blobAlpha: Float,
    rect: WaveformRect,
) {
    // If the shader was never loaded or its load failed, no uniforms are written.
    val shader = WaveformShader.instance ?: return

    // Indices 0 to 7 are read, so radii needs at least eight entries, which WAVEFORM_SEGMENTS
    // provides.
    shader.method_35785("RadiiA").method_1254(radii[0], radii[1], radii[2], radii[3])
    shader.method_35785("RadiiB").method_1254(radii[4], radii[5], radii[6], radii[7])
    shader.method_35785("Scalars").method_1254(amplitude, outerSize.toFloat(), circleSize.toFloat(), blobAlpha)
    shader.method_35785("Rect").method_1254(rect.x, rect.y, rect.width, rect.height)
}

/**
 * Created once and shared by every blob draw.
 */
private val WAVEFORM_PIPELINE = GuiColorPipeline(WaveformRenderType())
