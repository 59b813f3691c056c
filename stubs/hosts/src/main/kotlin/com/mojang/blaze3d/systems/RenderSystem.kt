/*
 * Stand-in for Minecraft's render system, GPU device, command encoder and render pass (not served
 * by any registry). The device makes buffers in memory and the encoder writes them; a render pass
 * is one draw, and keeps a copy of each uniform buffer bound to it as it was when bound, which is
 * what the draw reads. The default uniforms are the GUI projection for the window.
 */
package com.mojang.blaze3d.systems

import com.mojang.blaze3d.buffers.GpuBuffer
import com.mojang.blaze3d.buffers.GpuBufferSlice
import com.mojang.blaze3d.buffers.Std140Builder
import com.mojang.blaze3d.buffers.Std140SizeCalculator
import com.mojang.blaze3d.pipeline.RenderPipeline
import net.minecraft.client.Minecraft
import org.lwjgl.system.MemoryStack
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.function.Supplier

object RenderSystem {
    private val device = GpuDevice()

    /** The GPU device. */
    @JvmStatic
    fun getDevice(): GpuDevice = device

    /** Binds the uniforms every pass has: `Projection`, the GUI's orthographic projection for the window. */
    @JvmStatic
    fun bindDefaultUniforms(pass: RenderPass) {
        val window = Minecraft.getInstance().window
        val size = Std140SizeCalculator().putVec4().putVec4().putVec4().putVec4().get()
        val buffer = GpuBuffer(size)
        MemoryStack.stackPush().use { stack ->
            val data = Std140Builder.onStack(stack, size)
                .putVec4(2f / window.guiScaledWidth, 0f, 0f, 0f)
                .putVec4(0f, -2f / window.guiScaledHeight, 0f, 0f)
                .putVec4(0f, 0f, -1f / 1000f, 0f)
                .putVec4(-1f, 1f, 0f, 1f)
                .get()
            device.createCommandEncoder().writeToBuffer(buffer.slice(), data)
        }
        pass.setUniform("Projection", buffer)
    }
}

/** Makes GPU objects. */
class GpuDevice internal constructor() {
    /** A buffer holding a copy of [data]; [label] and [usage] mean nothing in memory. */
    fun createBuffer(label: Supplier<String>, usage: Int, data: ByteBuffer): GpuBuffer =
        GpuBuffer(data.remaining()).also { it.data.put(0, data, data.position(), data.remaining()) }

    /** An encoder for commands to the device. */
    fun createCommandEncoder(): CommandEncoder = CommandEncoder()
}

/** Sends commands to the device. */
class CommandEncoder internal constructor() {
    /** Copies [data] into [slice]. */
    fun writeToBuffer(slice: GpuBufferSlice, data: ByteBuffer) {
        require(data.remaining() <= slice.length) { "${data.remaining()} bytes do not fit a slice of ${slice.length}" }
        slice.buffer.data.put(slice.offset, data, data.position(), data.remaining())
    }
}

/** One draw through [pipeline]. */
class RenderPass(val pipeline: RenderPipeline) {
    /** The uniforms bound, by name: each a little-endian copy of its buffer when bound. */
    val uniforms: MutableMap<String, ByteBuffer> = LinkedHashMap()

    /** Binds [buffer] as the uniform [name]. */
    fun setUniform(name: String, buffer: GpuBuffer) {
        val copy = ByteBuffer.allocate(buffer.data.capacity()).order(ByteOrder.LITTLE_ENDIAN)
        copy.put(0, buffer.data, 0, buffer.data.capacity())
        uniforms[name] = copy
    }
}
