/*
 * A static accessor that returns class_10799's field_56863 as a RenderPipeline.Snippet.
 */
package dev.nortavo.voicemessages.client.mixin;

import com.mojang.blaze3d.pipeline.RenderPipeline;

import net.minecraft.class_10799;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

// Доступ к сниппету GUI-пайплайна.
@Mixin(class_10799.class)
public interface RenderPipelinesAccessor {
    @Accessor("field_56863")
    static RenderPipeline.Snippet voicemessages$guiSnippet() {
        // The body is replaced when the mixin is applied, so reaching this throw means it was not.
        throw new AssertionError();
    }
}
