/*
 * Extends the class_408 screen with voice-message controls. After method_25426 it creates a record
 * button, a recording bar, a draft bar and a sender menu once. Before each method_25394 draw it
 * sets their field_22764 flags and reshapes field_2382 from the current VoiceMessageSession. While
 * the sender menu is open, character, key, click and scroll input goes to the menu, and the
 * screen's own handling is cancelled. Suggestion drawing, clicks and scrolls are gated on
 * field_2382.method_1885(), and method_25432 closes the menu and discards the session.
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

import net.minecraft.class_11905;
import net.minecraft.class_11908;
import net.minecraft.class_11909;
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
     * The record widgets sit this many pixels left of and above field_2382, and the gap is also
     * added to the field height to form inputOffset.
     */
    @Unique private static final int voicemessages$INPUT_GAP = 2;

    @Shadow
    protected class_342 field_2382;

    @Unique private RecordButton voicemessages$recordButton;
    @Unique private RecordingBar voicemessages$recordingBar;
    @Unique private DraftBar voicemessages$draftBar;
    @Unique private SenderMenu voicemessages$senderMenu;

    /**
     * inputX and inputWidth keep the geometry read at init, so each frame computes the shift from
     * them and not from the already shifted field; otherwise the indent would grow every frame.
     */
    @Unique private int voicemessages$inputX;
    @Unique private int voicemessages$inputWidth;
    /**
     * With a field height of 12 this is 12 + 2 = 14.
     */
    @Unique private int voicemessages$inputOffset;

    /**
     * Mixin classes are not constructed. This body exists only because Java requires a super call,
     * and the throw makes any direct call fail loudly.
     */
    private ChatScreenMixin() {
        super(null);
        throw new AssertionError();
    }

    /**
     * While the sender menu is open, typed characters go to it.
     */
    @Override
    public boolean method_25400(class_11905 event) {
        // isMenuOpen is null-safe, so character input that arrives before the widgets exist falls
        // through to the superclass.
        if (this.voicemessages$isMenuOpen()) {
            return this.voicemessages$senderMenu.method_25400(event);
        }
        return super.method_25400(event);
    }

    @Inject(method = "method_25426", at = @At("TAIL"))
    private void voicemessages$addRecordWidgets(CallbackInfo ci) {
        // All record widgets share this origin, two pixels left of and above field_2382, and take
        // the field's height.
        final int left = this.field_2382.method_46426() - voicemessages$INPUT_GAP;
        final int top = this.field_2382.method_46427() - voicemessages$INPUT_GAP;
        final int height = this.field_2382.method_25364();

        // The widgets are created once; after that only `field_22764` is toggled.
        // The menu is added last, so it is drawn over the chat's other widgets.
        this.voicemessages$senderMenu = new SenderMenu();
        this.voicemessages$recordButton = this.method_37063(new RecordButton(left, top, height));
        this.voicemessages$recordingBar = this.method_37063(new RecordingBar(left, top, height));
        // The width is the screen width minus left on both sides, so the bar is centred; for
        // example, width 320 and left 2 give 316. It receives the same SenderMenu instance that
        // isMenuOpen checks.
        this.voicemessages$draftBar = this.method_37063(new DraftBar(left, top, this.field_22789 - left * 2, height, this.voicemessages$senderMenu));
        this.method_37060(this.voicemessages$senderMenu);

        this.voicemessages$inputX = this.field_2382.method_46426();
        this.voicemessages$inputWidth = this.field_2382.method_25368();
        this.voicemessages$inputOffset = height + voicemessages$INPUT_GAP;
    }

    /**
     * Before drawing, shows the record widgets that the session state calls for
     * and shifts the input field to make room for the record button.
     */
    @Inject(method = "method_25394", at = @At("HEAD"))
    private void voicemessages$swapInputForRecording(CallbackInfo ci) {
        if (this.voicemessages$recordingBar == null) {
            return; // The widgets are not created yet.
        }

        final VoiceMessageSession session = VoiceMessagesClient.getSession();
        final boolean recording = session != null && session.getRecorder().isRecording();
        final boolean active = session != null && session.isActive();
        // The record widgets are needed while a session is active or recording can start.
        final boolean available = active || session != null && session.canRecord();
        final boolean draftVisible = active && !recording;

        // The record button shows only while no session is active and recording is possible, the
        // recording bar whenever the recorder is recording, and the draft bar once recording stops
        // on an active session.
        this.voicemessages$recordButton.field_22764 = available && !active;
        this.voicemessages$recordingBar.field_22764 = recording;
        this.voicemessages$draftBar.field_22764 = draftVisible;
        // The sender menu only makes sense while the draft is visible.
        if (!draftVisible) {
            this.voicemessages$senderMenu.close();
        }

        // For example, inputX 4, inputWidth 300 and inputOffset 14 give X 18 and width 286 while
        // the voice widgets show, and the stored 4 and 300 otherwise.
        final int indent = available ? this.voicemessages$inputOffset : 0;

        this.field_2382.method_46421(this.voicemessages$inputX + indent);
        this.field_2382.method_25358(this.voicemessages$inputWidth - indent);
        this.field_2382.method_1862(!active);
        // While a session is active, the input field is hidden and not editable.
        this.field_2382.method_1888(!active);

        // Suggestions are drawn only while the input field is visible,
        // see the `@WrapWithCondition` on drawing below.

        // With no active session, focus goes back to the input field if it was left on one of ours.
        if (!active && this.method_25399() instanceof AbstractWidget) {
            this.method_25395(this.field_2382);
        }
    }

    /**
     * Suggestions are drawn only while the input field is visible.
     */
    @WrapWithCondition(
        method = "method_25394",
        at = @At(value = "INVOKE", target = "Lnet/minecraft/class_4717;method_23923(Lnet/minecraft/class_332;II)V")
    )
    private boolean voicemessages$hideSuggestionsWithInput(final class_4717 suggestions, final class_332 graphics, final int x, final int y) {
        // Returning false skips the method_23923 call on the suggestions for this frame, while the
        // rest of method_25394 still runs.
        return this.field_2382.method_1885();
    }

    /**
     * While the sender menu is open, it gets the clicks.
     */
    @Inject(method = "method_25402", at = @At("HEAD"), cancellable = true)
    private void voicemessages$routeMenuClick(final class_11909 event, final boolean doubleClick, final CallbackInfoReturnable<Boolean> cir) {
        if (this.voicemessages$isMenuOpen()) {
            // setReturnValue on a cancellable injection cancels the rest of method_25402, so the
            // chat screen's own click logic never runs.
            cir.setReturnValue(this.voicemessages$senderMenu.method_25402(event, doubleClick));
        }
    }

    /**
     * While the sender menu is open, it gets the keys. While the input field is hidden, keys
     * are handled by the base screen, bypassing the chat's own logic.
     */
    @Inject(method = "method_25404", at = @At("HEAD"), cancellable = true)
    private void voicemessages$routeKey(final class_11908 event, final CallbackInfoReturnable<Boolean> cir) {
        if (this.voicemessages$isMenuOpen()) {
            cir.setReturnValue(this.voicemessages$senderMenu.method_25404(event));
        } else if (!this.field_2382.method_1885()) {
            cir.setReturnValue(super.method_25404(event));
        }
    }

    /**
     * Suggestions hidden along with the input field get no clicks.
     */
    @WrapOperation(
        method = "method_25402",
        at = @At(value = "INVOKE", target = "Lnet/minecraft/class_4717;method_23922(Lnet/minecraft/class_11909;)Z")
    )
    private boolean voicemessages$skipHiddenSuggestionsClick(final class_4717 suggestions, final class_11909 event, final Operation<Boolean> original) {
        // && short-circuits, so when field_2382.method_1885() is false the suggestions are never
        // called. method_25402 then receives false, as if they did not take the click.
        return this.field_2382.method_1885() && original.call(suggestions, event);
    }

    /**
     * While the sender menu is open, it gets the scrolling.
     */
    @Inject(method = "method_25401", at = @At("HEAD"), cancellable = true)
    private void voicemessages$routeMenuScroll(final double mouseX, final double mouseY, final double amountX, final double amountY, final CallbackInfoReturnable<Boolean> cir) {
        if (this.voicemessages$isMenuOpen()) {
            // This uses the same cancelling pattern as the click route, and the menu's result
            // replaces method_25401's.
            cir.setReturnValue(this.voicemessages$senderMenu.method_25401(mouseX, mouseY, amountX, amountY));
        }
    }

    /** See {@link #voicemessages$skipHiddenSuggestionsClick}: the same, for scrolling. */
    @WrapOperation(
        method = "method_25401",
        at = @At(value = "INVOKE", target = "Lnet/minecraft/class_4717;method_23921(D)Z")
    )
    private boolean voicemessages$skipHiddenSuggestionsScroll(final class_4717 suggestions, final double amountY, final Operation<Boolean> original) {
        return this.field_2382.method_1885() && original.call(suggestions, amountY);
    }

    /**
     * When the chat closes, closes the sender menu and discards the current session.
     */
    @Inject(method = "method_25432", at = @At("TAIL"))
    private void voicemessages$discardRecording(final CallbackInfo ci) {
        // The menu is null if method_25432 runs before the method_25426 injection has created the
        // widgets.
        if (this.voicemessages$senderMenu != null) {
            this.voicemessages$senderMenu.close();
        }

        final VoiceMessageSession session = VoiceMessagesClient.getSession();

        if (session != null) {
            // The session is discarded on every close, whether it is recording, holding a draft or
            // idle.
            session.discard();
        }
    }

    @Unique
    private boolean voicemessages$isMenuOpen() {
        // The null check covers the time before method_25426 has run, and every routing hook
        // relies on it.
        return this.voicemessages$senderMenu != null && this.voicemessages$senderMenu.isOpen();
    }
}
