/*
 * Adds a voice-message row to the chat screen. After init it places a record button, a recording
 * bar and a draft bar over the input's row. At the start of each render it reads the current
 * session to pick which of them shows, and shifts or hides the input to match. The sender menu is
 * shared with the draft bar, and while it is open it takes every char, key, click and scroll.
 * Command suggestions are not drawn, clicked or scrolled while the input is hidden. Removing the
 * screen closes the menu and discards the session.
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

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.CommandSuggestions;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(ChatScreen.class)
abstract class ChatScreenMixin extends Screen {
    /**
     * The bars start this many pixels left of and above the input, and the input is pushed right
     * by the bar height plus this gap.
     */
    @Unique
    private static final int voicemessages$INPUT_GAP = 2;

    @Shadow
    protected EditBox input;
    @Unique
    private RecordButton voicemessages$recordButton;
    @Unique
    private RecordingBar voicemessages$recordingBar;
    @Unique
    private DraftBar voicemessages$draftBar;
    @Unique
    private SenderMenu voicemessages$senderMenu;
    /**
     * Captured once after init so each frame's shift is applied to the original position and width
     * instead of piling up on an already moved box.
     */
    @Unique
    private int voicemessages$inputX;
    @Unique
    private int voicemessages$inputWidth;
    /**
     * Bar height plus gap, e.g. a 12-pixel input gives 14.
     */
    @Unique
    private int voicemessages$inputOffset;

    /**
     * Never runs: mixin members are merged into ChatScreen, so this body only satisfies the
     * compiler and throws if it is ever reached.
     */
    @SuppressWarnings("DataFlowIssue")
    private ChatScreenMixin() {
        super(null);

        throw new AssertionError();
    }

    /**
     * Typed characters go to the open menu instead of the chat input; otherwise the inherited
     * handling runs.
     */
    @Override
    public boolean charTyped(final CharacterEvent event) {
        if (this.voicemessages$isMenuOpen()) {
            return this.voicemessages$senderMenu.charTyped(event);
        }

        return super.charTyped(event);
    }

    /**
     * Runs at the end of init, after the input has its position. The menu is built first because
     * the draft bar takes it.
     */
    @Inject(method = "init", at = @At("TAIL"))
    private void voicemessages$addRecordWidgets(final CallbackInfo ci) {
        final var barLeft = this.input.getX() - voicemessages$INPUT_GAP;
        final var barTop = this.input.getY() - voicemessages$INPUT_GAP;
        final var barHeight = this.input.getHeight();

        this.voicemessages$senderMenu = new SenderMenu();

        this.voicemessages$recordButton = this.addRenderableWidget(
                new RecordButton(barLeft, barTop, barHeight)
        );
        this.voicemessages$recordingBar = this.addRenderableWidget(
                new RecordingBar(barLeft, barTop, barHeight)
        );
        // Width leaves an equal margin on both sides, e.g. barLeft 2 on a 320-wide screen gives
        // 316.
        this.voicemessages$draftBar = this.addRenderableWidget(new DraftBar(
                barLeft, barTop, this.width - (barLeft * 2), barHeight, this.voicemessages$senderMenu
        ));

        this.voicemessages$inputX = this.input.getX();
        this.voicemessages$inputWidth = this.input.getWidth();
        this.voicemessages$inputOffset = barHeight + voicemessages$INPUT_GAP;
    }

    /**
     * Runs before each render; the null check skips frames before init. No session shows nothing
     * and leaves the input unshifted. A session that can record but is inactive shows the record
     * button with the input shifted. An active recording shows the recording bar, and an active
     * session that is not recording shows the draft bar. In both active cases the input is hidden
     * and not editable.
     */
    @Inject(method = "extractRenderState", at = @At("HEAD"))
    private void voicemessages$swapInputForRecording(final CallbackInfo ci) {
        if (this.voicemessages$recordingBar == null) {
            return;
        }

        final var session = VoiceMessagesClient.getSession();
        final var recording = session != null && session.getRecorder().isRecording();
        final var active = session != null && session.isActive();
        final var available = active || (session != null && session.canRecord());
        final var draftVisible = active && !recording;

        this.voicemessages$recordButton.setVisible(available && !active);
        this.voicemessages$recordingBar.setVisible(recording);
        this.voicemessages$draftBar.setVisible(draftVisible);
        // The menu belongs to the draft bar, so it is closed whenever that bar is hidden.
        if (!draftVisible) {
            this.voicemessages$senderMenu.close();
        }

        // E.g. input x 4, width 300 and offset 14 give x 18 and width 286.
        final var offset = available ? this.voicemessages$inputOffset : 0;
        this.input.setX(this.voicemessages$inputX + offset);
        this.input.setWidth(this.voicemessages$inputWidth - offset);
        this.input.setVisible(!active);
        this.input.setEditable(!active);

        // Once the session is inactive, focus may still sit on a bar that is now hidden, so it is
        // handed back to the input.
        if (!active && this.getFocused() instanceof AbstractWidget) {
            this.setFocused(this.input);
        }
    }

    /**
     * Drawn after everything else so the menu sits on top; the null check covers renders before
     * init.
     */
    @Inject(method = "extractRenderState", at = @At("TAIL"))
    private void voicemessages$renderSenderMenu(final GuiGraphicsExtractor guiGraphics, final int mouseX, final int mouseY, final float partialTick, final CallbackInfo ci) {
        if (this.voicemessages$senderMenu != null) {
            this.voicemessages$senderMenu.extractRenderState(guiGraphics, mouseX, mouseY, partialTick);
        }
    }

    @WrapWithCondition(
            method = "extractRenderState",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/client/gui/components/CommandSuggestions;"
                            + "extractRenderState(Lnet/minecraft/client/gui/GuiGraphicsExtractor;)V"
            )
    )
    private boolean voicemessages$hideSuggestionsWithInput(
            final CommandSuggestions suggestions,
            final GuiGraphicsExtractor guiGraphics
    ) {
        // Suggestions are drawn only while the input is visible.
        return this.input.isVisible();
    }

    /**
     * While the menu is open it consumes every click and its result is returned, so the vanilla
     * click handling never runs.
     */
    @Inject(method = "mouseClicked", at = @At("HEAD"), cancellable = true)
    private void voicemessages$routeMenuClick(
            final MouseButtonEvent event, final boolean doubled, final CallbackInfoReturnable<Boolean> cir
    ) {
        if (this.voicemessages$isMenuOpen()) {
            cir.setReturnValue(this.voicemessages$senderMenu.mouseClicked(event, doubled));
        }
    }

    @Inject(method = "keyPressed", at = @At("HEAD"), cancellable = true)
    private void voicemessages$routeKey(final KeyEvent event, final CallbackInfoReturnable<Boolean> cir) {
        if (this.voicemessages$isMenuOpen()) {
            cir.setReturnValue(this.voicemessages$senderMenu.keyPressed(event));
        } else if (!this.input.isVisible()) { // skip the chat screen's own key handling while the input is hidden
            // The inherited Screen handling still gets the key.
            cir.setReturnValue(super.keyPressed(event));
        }
    }

    @WrapOperation(
            method = "mouseClicked",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/client/gui/components/CommandSuggestions;"
                            + "mouseClicked(Lnet/minecraft/client/input/MouseButtonEvent;)Z"
            )
    )
    private boolean voicemessages$skipHiddenSuggestionsClick(
            final CommandSuggestions suggestions,
            final MouseButtonEvent event,
            final Operation<Boolean> original
    ) {
        // The && short-circuit returns false without calling the suggestions while the input is
        // hidden.
        return this.input.isVisible() && original.call(suggestions, event);
    }

    @Inject(method = "mouseScrolled", at = @At("HEAD"), cancellable = true)
    private void voicemessages$routeMenuScroll(
            final double mouseX,
            final double mouseY,
            final double scrollX,
            final double scrollY,
            final CallbackInfoReturnable<Boolean> cir
    ) {
        // Scrolls go only to the open menu, mirroring the click routing.
        if (this.voicemessages$isMenuOpen()) {
            cir.setReturnValue(this.voicemessages$senderMenu.mouseScrolled(mouseX, mouseY, scrollX, scrollY));
        }
    }

    @WrapOperation(
            method = "mouseScrolled",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/client/gui/components/CommandSuggestions;"
                            + "mouseScrolled(D)Z"
            )
    )
    private boolean voicemessages$skipHiddenSuggestionsScroll(
            final CommandSuggestions suggestions,
            final double scroll,
            final Operation<Boolean> original
    ) {
        // Same short-circuit as for clicks: a hidden input means the suggestions are never
        // scrolled.
        return this.input.isVisible() && original.call(suggestions, scroll);
    }

    /**
     * Runs after the screen is removed, so a recording or draft never outlives the chat screen.
     */
    @Inject(method = "removed", at = @At("TAIL"))
    private void voicemessages$discardRecording(final CallbackInfo ci) {
        if (this.voicemessages$senderMenu != null) {
            this.voicemessages$senderMenu.close();
        }

        final var session = VoiceMessagesClient.getSession();
        if (session != null) {
            session.discard();
        }
    }

    @Unique
    private boolean voicemessages$isMenuOpen() {
        // Null-safe so input events arriving before init fall through to normal handling.
        return this.voicemessages$senderMenu != null && this.voicemessages$senderMenu.isOpen();
    }
}
