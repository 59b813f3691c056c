/*
 * Stand-in for Minecraft's render pipelines (not served by any registry): what a draw runs, built
 * from snippets (shared parts) plus its own location, shaders and uniform layouts.
 */
package com.mojang.blaze3d.pipeline

import com.mojang.blaze3d.shaders.UniformType
import net.minecraft.resources.Identifier

class RenderPipeline private constructor(
    /** The pipeline's name. */
    val location: Identifier,
    val vertexShader: Identifier?,
    val fragmentShader: Identifier?,
    /** The uniforms the shaders read. */
    val bindGroupLayouts: List<BindGroupLayout>,
) {
    /** A shared part of pipelines: what it sets, the rest left open. */
    class Snippet internal constructor(
        val vertexShader: Identifier?,
        val fragmentShader: Identifier?,
        val bindGroupLayouts: List<BindGroupLayout>,
    )

    /** Builds a pipeline on top of its snippets. */
    class Builder internal constructor(snippets: Array<out Snippet>) {
        private var location: Identifier? = null
        private var vertexShader = snippets.lastNotNullOrNull { it.vertexShader }
        private var fragmentShader = snippets.lastNotNullOrNull { it.fragmentShader }
        private val layouts = snippets.flatMap { it.bindGroupLayouts }.toMutableList()

        fun withLocation(location: Identifier): Builder = apply { this.location = location }

        fun withVertexShader(shader: Identifier): Builder = apply { vertexShader = shader }

        fun withFragmentShader(shader: Identifier): Builder = apply { fragmentShader = shader }

        fun withBindGroupLayout(layout: BindGroupLayout): Builder = apply { layouts += layout }

        /** The pipeline; it needs a location. */
        fun build(): RenderPipeline =
            RenderPipeline(checkNotNull(location) { "pipeline without location" }, vertexShader, fragmentShader, layouts.toList())

        /** The parts set so far, as a snippet for other pipelines. */
        fun buildSnippet(): Snippet = Snippet(vertexShader, fragmentShader, layouts.toList())

        private fun <T> Array<out Snippet>.lastNotNullOrNull(part: (Snippet) -> T?): T? = mapNotNull(part).lastOrNull()
    }

    override fun toString(): String = location.toString()

    companion object {
        /** A builder starting from [snippets]. */
        @JvmStatic
        fun builder(vararg snippets: Snippet): Builder = Builder(snippets)
    }
}

/** The named uniforms a pipeline's shaders read. */
class BindGroupLayout private constructor(val uniforms: Map<String, UniformType>) {
    /** Collects the uniforms. */
    class Builder internal constructor() {
        private val uniforms = LinkedHashMap<String, UniformType>()

        fun withUniform(name: String, type: UniformType): Builder = apply { uniforms[name] = type }

        fun build(): BindGroupLayout = BindGroupLayout(LinkedHashMap(uniforms))
    }

    companion object {
        @JvmStatic
        fun builder(): Builder = Builder()
    }
}
