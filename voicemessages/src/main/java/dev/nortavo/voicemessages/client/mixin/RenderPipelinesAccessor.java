/*
 * A static accessor that returns RenderPipelines' GUI_SNIPPET as a RenderPipeline.Snippet.
 */
package dev.nortavo.voicemessages.client.mixin;

import com.mojang.blaze3d.pipeline.RenderPipeline;

import net.minecraft.client.renderer.RenderPipelines;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

// Access to the GUI pipeline snippet.
@Mixin(RenderPipelines.class)
public interface RenderPipelinesAccessor {
    @Accessor("GUI_SNIPPET")
    static RenderPipeline.Snippet voicemessages$guiSnippet() {
        // The body is replaced when the mixin is applied, so reaching this throw means it was not.
        throw new AssertionError();
    }
}
