/*
 * Stand-in for Minecraft's registry access (not served by any registry): it only hands back the
 * operations it is given, as no registry-bound data is read here.
 */
package net.minecraft.core

import com.mojang.serialization.DynamicOps

class RegistryAccess {
    fun <T> createSerializationContext(ops: DynamicOps<T>): DynamicOps<T> = ops
}
