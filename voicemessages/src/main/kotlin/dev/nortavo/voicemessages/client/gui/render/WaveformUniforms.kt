/*
 * Packs the waveform parameters into a 64-byte std140 block of four vec4s and uploads it to one
 * GPU buffer. bind attaches that buffer to a render pass under the WaveformParams name. Each write
 * replaces the same buffer's contents.
 */
package dev.nortavo.voicemessages.client.gui.render

import com.mojang.blaze3d.buffers.GpuBuffer
import com.mojang.blaze3d.buffers.Std140Builder
import com.mojang.blaze3d.buffers.Std140SizeCalculator
import com.mojang.blaze3d.systems.RenderPass
import com.mojang.blaze3d.systems.RenderSystem
import org.lwjgl.system.MemoryStack

/** std140 uniform block holding the waveform parameters. */
object WaveformUniforms {

    private val size = Std140SizeCalculator()
        .putVec4()
        .putVec4()
        .putVec4()
        .putVec4()
        .get()

    // Created lazily on first use.
    private val buffer: GpuBuffer by lazy {
        // Created the first time write or bind touches it, from calloc'd stack memory of the block
        // size, so a render device must already exist.
        MemoryStack.stackPush().use { stack ->
            RenderSystem.getDevice().createBuffer(
                { "voice messages waveform UBO" },
                /* usage = */ 136,
                stack.calloc(size),
            )
        }
    }

    // Writes the parameters into the `WaveformParams` uniform block.
    fun write(
        radii: FloatArray,
        amplitude: Float,
        outerSize: Int,
        circleSize: Int,
        blobAlpha: Float,
        rect: WaveformRect,
    ) {
        // Order is radii 0-3, radii 4-7, then amplitude, outerSize, circleSize and blobAlpha, then
        // the screen rect; radii needs at least eight entries, matching WAVEFORM_SEGMENTS, and the
        // shader block must use this order.
        MemoryStack.stackPush().use { stack ->
            val data = Std140Builder.onStack(stack, size)
                .putVec4(radii[0], radii[1], radii[2], radii[3])
                .putVec4(radii[4], radii[5], radii[6], radii[7])
                .putVec4(amplitude, outerSize.toFloat(), circleSize.toFloat(), blobAlpha)
                .putVec4(rect.x, rect.y, rect.width, rect.height)
                .get()

            RenderSystem.getDevice().createCommandEncoder().writeToBuffer(
                /* dst = */ buffer.slice(),
                /* data = */ data,
            )
        }
    }

    fun bind(pass: RenderPass) {
        pass.setUniform(WAVEFORM_UNIFORM, buffer)
    }
}
