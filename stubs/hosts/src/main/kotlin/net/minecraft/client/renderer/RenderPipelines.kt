/*
 * Stand-in for Minecraft's built-in render pipelines (not served by any registry): the GUI snippet
 * (the GUI shader and the projection uniform) that GUI pipelines build on.
 */
package net.minecraft.client.renderer

import com.mojang.blaze3d.pipeline.BindGroupLayout
import com.mojang.blaze3d.pipeline.RenderPipeline
import com.mojang.blaze3d.shaders.UniformType
import net.minecraft.resources.Identifier

object RenderPipelines {
    /** The shared part of GUI pipelines; kept private as in the game, reached through an accessor. */
    private val GUI_SNIPPET: RenderPipeline.Snippet = RenderPipeline.builder()
        .withVertexShader(Identifier.withDefaultNamespace("core/gui"))
        .withFragmentShader(Identifier.withDefaultNamespace("core/gui"))
        .withBindGroupLayout(BindGroupLayout.builder().withUniform("Projection", UniformType.UNIFORM_BUFFER).build())
        .buildSnippet()
}
