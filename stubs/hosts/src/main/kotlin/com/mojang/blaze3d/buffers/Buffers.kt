/*
 * Stand-in for Minecraft's GPU buffers and std140 packing (not served by any registry): a buffer is
 * plain memory in this host, written through the command encoder; the std140 helpers lay values out
 * as the std140 rules align them (a vec4 on 16 bytes) in little-endian order.
 */
package com.mojang.blaze3d.buffers

import org.lwjgl.system.MemoryStack
import java.nio.ByteBuffer
import java.nio.ByteOrder

/** A GPU buffer of [size] bytes; its contents live in [data]. */
class GpuBuffer(size: Int) {
    /** The contents. */
    val data: ByteBuffer = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN)

    /** The whole buffer as a slice. */
    fun slice(): GpuBufferSlice = GpuBufferSlice(this, 0, data.capacity())
}

/** [length] bytes of [buffer] from [offset]. */
class GpuBufferSlice(val buffer: GpuBuffer, val offset: Int, val length: Int)

/** Adds up the size of a std140 block. */
class Std140SizeCalculator {
    private var size = 0

    /** A vec4: aligned on 16 bytes, 16 long. */
    fun putVec4(): Std140SizeCalculator = apply { size = align(size, 16) + 16 }

    /** The block's size so far. */
    fun get(): Int = size
}

/** Writes a std140 block into [buffer]. */
class Std140Builder private constructor(private val buffer: ByteBuffer) {
    /** A vec4: aligned on 16 bytes. */
    fun putVec4(x: Float, y: Float, z: Float, w: Float): Std140Builder = apply {
        buffer.position(align(buffer.position(), 16))
        buffer.putFloat(x).putFloat(y).putFloat(z).putFloat(w)
    }

    /** The block written, ready to read. */
    fun get(): ByteBuffer = buffer.flip()

    companion object {
        /** A builder writing into [size] bytes of [stack]. */
        @JvmStatic
        fun onStack(stack: MemoryStack, size: Int): Std140Builder =
            Std140Builder(stack.malloc(size).order(ByteOrder.LITTLE_ENDIAN))
    }
}

private fun align(offset: Int, alignment: Int): Int = (offset + alignment - 1) / alignment * alignment
