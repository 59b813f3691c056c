/*
 * Whenever the default uniforms are bound to a render pass, the shared WaveformUniforms instance
 * is bound to that same pass too, so shaders drawn in it can read the waveform values.
 */
package dev.nortavo.voicemessages.client.mixin;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.systems.RenderPass;

import dev.nortavo.voicemessages.client.gui.render.WaveformUniforms;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(RenderSystem.class)
abstract class RenderSystemMixin {
    @Inject(method = "bindDefaultUniforms", at = @At("TAIL"))
    private static void voicemessages$bindWaveformUniforms(final RenderPass pass, final CallbackInfo ci) {
        WaveformUniforms.INSTANCE.bind(pass);
    }
}
