/*
 * Stand-in for Minecraft's uniform kinds (not served by any registry).
 */
package com.mojang.blaze3d.shaders

/** How a shader reads a uniform. */
enum class UniformType { UNIFORM_BUFFER }
