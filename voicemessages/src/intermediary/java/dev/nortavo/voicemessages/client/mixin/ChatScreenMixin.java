/*
 * Adds voice-message controls to the targeted screen and reroutes its input while a voice message
 * is in progress. After method_25426 builds the screen, a record button, recording bar, draft bar
 * and sender menu are created at one origin just outside the text field, and the field's original
 * x and width are cached. Each method_25394 call reads the current session, picks which widget is
 * visible, and shifts, narrows or disables the field to make room. Typing, key, click and scroll
 * events reach the sender menu first while it is open, and suggestion handling is skipped whenever
 * the field is hidden. Running method_25432 closes the menu and discards the session.
 */
package dev.nortavo.voicemessages.client.mixin;

import com.llamalad7.mixinextras.injector.v2.WrapWithCondition;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.nortavo.voicemessages.client.VoiceMessagesClient;
import dev.nortavo.voicemessages.client.gui.chat.DraftBar;
import dev.nortavo.voicemessages.client.gui.chat.RecordButton;
import dev.nortavo.voicemessages.client.gui.chat.RecordingBar;
import dev.nortavo.voicemessages.client.gui.menu.SenderMenu;
import dev.nortavo.voicemessages.client.gui.widget.AbstractWidget;
import dev.nortavo.voicemessages.client.session.VoiceMessageSession;

import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_408;
import net.minecraft.class_437;
import net.minecraft.class_4717;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_408.class)
abstract class ChatScreenMixin extends class_437 {

    /**
     * Pixel gap between the field and the bars; it is also subtracted from the field position to
     * place the bars' origin.
     */
    @Unique
    private static final int voicemessages$INPUT_GAP = 2;

    /**
     * Mixin merges members into the target and never instantiates this class, so this body exists
     * only to satisfy the compiler and fails if it is ever run.
     */
    private ChatScreenMixin() {
        super(null);
        throw new AssertionError();
    }

    @Shadow
    protected class_342 field_2382;

    @Unique
    private RecordButton voicemessages$recordButton;

    @Unique
    private RecordingBar voicemessages$recordingBar;

    @Unique
    private DraftBar voicemessages$draftBar;

    @Unique
    private SenderMenu voicemessages$senderMenu;

    @Unique
    private int voicemessages$inputX;

    @Unique
    private int voicemessages$inputWidth;

    /**
     * Set to barHeight + INPUT_GAP during init. For example, a height of 12 gives 14, the amount
     * the field moves right when recording is available.
     */
    @Unique
    private int voicemessages$inputOffset;

    /**
     * While the menu is open it receives every typed character, and the screen's own typing never
     * runs.
     */
    @Override
    public boolean method_25400(char codePoint, int modifiers) {
        if (this.voicemessages$isMenuOpen()) {
            return this.voicemessages$senderMenu.method_25400(codePoint, modifiers);
        }
        return super.method_25400(codePoint, modifiers);
    }

    @Inject(method = "method_25426", at = @At("TAIL"))
    private void voicemessages$addRecordWidgets(final CallbackInfo ci) {
        // A field at x=4, y=100 puts every bar's origin at 2, 98.
        final int barLeft = this.field_2382.method_46426() - voicemessages$INPUT_GAP;
        final int barTop = this.field_2382.method_46427() - voicemessages$INPUT_GAP;
        final int barHeight = this.field_2382.method_25364();

        this.voicemessages$senderMenu = new SenderMenu();
        this.voicemessages$recordButton =
                this.method_37063(new RecordButton(barLeft, barTop, barHeight));
        this.voicemessages$recordingBar =
                this.method_37063(new RecordingBar(barLeft, barTop, barHeight));
        // The width subtracts the left margin twice, giving equal margins on both sides. A screen
        // width of 320 with barLeft 2 gives 316.
        this.voicemessages$draftBar = this.method_37063(
                new DraftBar(
                        barLeft, barTop, this.field_22789 - barLeft * 2, barHeight,
                        this.voicemessages$senderMenu
                )
        );
        // The same menu instance is also passed to the draft bar, so both act on one shared menu.
        this.method_37060(this.voicemessages$senderMenu);

        // The render hook always works from these original values, so shifting the field on every
        // frame never adds up.
        this.voicemessages$inputX = this.field_2382.method_46426();
        this.voicemessages$inputWidth = this.field_2382.method_25368();
        this.voicemessages$inputOffset = barHeight + voicemessages$INPUT_GAP;
    }

    @Inject(method = "method_25394", at = @At("HEAD"))
    private void voicemessages$swapInputForRecording(final CallbackInfo ci) {
        // The widgets are null until the init hook has run.
        if (this.voicemessages$recordingBar == null) {
            return;
        }
        final VoiceMessageSession session = VoiceMessagesClient.getSession();
        final boolean recording = session != null && session.getRecorder().isRecording();
        final boolean active = session != null && session.isActive();
        // && binds tighter than ||, so this means active, or a non-null session that can record.
        final boolean available = active || session != null && session.canRecord();

        // The draft shows only once a message exists and recording has stopped.
        final boolean draftVisible = active && !recording;

        // The button shows only when recording is possible and nothing is in progress. During
        // recording the bar replaces it, and afterwards the draft bar does.
        this.voicemessages$recordButton.field_22764 = available && !active;
        this.voicemessages$recordingBar.field_22764 = recording;
        this.voicemessages$draftBar.field_22764 = draftVisible;
        // The menu is closed whenever the draft is hidden, so it can never stay open without its
        // draft.
        if (!draftVisible) {
            this.voicemessages$senderMenu.close();
        }

        // With offset 14, a field at x=4 and width 200 becomes x=18 and width 186. An offset of 0
        // restores the cached values.
        final int offset = available ? this.voicemessages$inputOffset : 0;
        this.field_2382.method_46421(this.voicemessages$inputX + offset);
        this.field_2382.method_25358(this.voicemessages$inputWidth - offset);

        // Both field flags follow !active. The other hooks test method_1885 to decide whether the
        // field counts as hidden.
        this.field_2382.method_1862(!active);
        this.field_2382.method_1888(!active);
        // Focus that was left on one of the voice widgets is moved back to the field once nothing
        // is active.
        if (!active && this.method_25399() instanceof AbstractWidget) {
            this.method_25395(this.field_2382);
        }
    }

    @WrapWithCondition(
            method = "method_25394",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/class_4717;"
                            + "method_23923(Lnet/minecraft/class_332;II)V")
    )
    private boolean voicemessages$hideSuggestionsWithInput(
            final class_4717 suggestions, final class_332 context, final int mouseX,
            final int mouseY
    ) {
        // Suggestions are drawn only while the field reports method_1885 as true.
        return this.field_2382.method_1885();
    }

    @Inject(method = "method_25402", at = @At("HEAD"), cancellable = true)
    private void voicemessages$routeMenuClick(
            final double mouseX, final double mouseY, final int button,
            final CallbackInfoReturnable<Boolean> cir
    ) {
        // Setting a return value cancels the original method, so the menu's result stands for the
        // whole click.
        if (this.voicemessages$isMenuOpen()) {
            cir.setReturnValue(this.voicemessages$senderMenu.method_25402(mouseX, mouseY, button));
        }
    }

    @Inject(method = "method_25404", at = @At("HEAD"), cancellable = true)
    private void voicemessages$routeKey(
            final int keyCode, final int scanCode, final int modifiers,
            final CallbackInfoReturnable<Boolean> cir
    ) {
        if (this.voicemessages$isMenuOpen()) {
            cir.setReturnValue(
                    this.voicemessages$senderMenu.method_25404(keyCode, scanCode, modifiers)
            );
        } else if (!this.field_2382.method_1885()) {
            // While the input is hidden, only the base screen handles keys.
            cir.setReturnValue(super.method_25404(keyCode, scanCode, modifiers));
        }
    }

    @WrapOperation(
            method = "method_25402",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/class_4717;"
                            + "method_23922(DDI)Z")
    )
    private boolean voicemessages$skipHiddenSuggestionsClick(
            final class_4717 suggestions, final double mouseX, final double mouseY,
            final int button, final Operation<Boolean> original
    ) {
        // Short-circuit: when the field is hidden, the suggestions are never called and the result
        // is false, so the click goes on to other handlers.
        return this.field_2382.method_1885() && original.call(suggestions, mouseX, mouseY, button);
    }

    @Inject(method = "method_25401", at = @At("HEAD"), cancellable = true)
    private void voicemessages$routeMenuScroll(
            final double mouseX, final double mouseY, final double scrollX, final double scrollY,
            final CallbackInfoReturnable<Boolean> cir
    ) {
        // An open menu takes every scroll and returns its result in place of the screen's.
        if (this.voicemessages$isMenuOpen()) {
            cir.setReturnValue(
                    this.voicemessages$senderMenu.method_25401(mouseX, mouseY, scrollX, scrollY)
            );
        }
    }

    @WrapOperation(
            method = "method_25401",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/class_4717;"
                            + "method_23921(D)Z")
    )
    private boolean voicemessages$skipHiddenSuggestionsScroll(
            final class_4717 suggestions, final double scroll,
            final Operation<Boolean> original
    ) {
        return this.field_2382.method_1885() && original.call(suggestions, scroll);
    }

    @Inject(method = "method_25432", at = @At("TAIL"))
    private void voicemessages$discardRecording(final CallbackInfo ci) {
        // Guarded because the menu is null if method_25432 runs before the init hook.
        if (this.voicemessages$senderMenu != null) {
            this.voicemessages$senderMenu.close();
        }

        final VoiceMessageSession session = VoiceMessagesClient.getSession();
        if (session != null) {
            // Closing the screen always discards the session, so an unsent recording or draft is
            // not kept.
            session.discard();
        }
    }

    @Unique
    private boolean voicemessages$isMenuOpen() {
        return this.voicemessages$senderMenu != null && this.voicemessages$senderMenu.isOpen();
    }

}
