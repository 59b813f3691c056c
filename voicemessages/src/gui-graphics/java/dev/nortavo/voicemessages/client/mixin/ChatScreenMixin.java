/*
 * Adds voice-message controls to the chat screen: a record button, a recording bar, a draft bar
 * and a sender menu. Once init finishes, the widgets are built and the input field's original
 * position is saved. On every render, the session state decides which widgets show, whether the
 * input moves right and narrows, and whether it is hidden. While the sender menu is open, typed
 * characters, clicks, keys and scrolls go to it instead of the screen. Closing the screen closes
 * the menu and discards the session.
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

import net.minecraft.client.gui.GuiGraphics;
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
     * Used twice: to place the bars this many pixels left of and above the input, and as the space
     * between the record button and the shifted input.
     */
    @Unique
    private static final int voicemessages$INPUT_GAP = 2;

    @Shadow protected EditBox input;

    @Unique private RecordButton voicemessages$recordButton;
    @Unique private RecordingBar voicemessages$recordingBar;
    @Unique private DraftBar voicemessages$draftBar;
    @Unique private SenderMenu voicemessages$senderMenu;
    /**
     * These values are saved once at init, so each render positions the input from the original
     * values and repeated shifts never build up.
     */
    @Unique private int voicemessages$inputX;
    @Unique private int voicemessages$inputWidth;
    /**
     * The shift is the bar height plus the gap; a bar height of 12 gives 14.
     */
    @Unique private int voicemessages$inputOffset;

    // Mixin classes are never instantiated.
    private ChatScreenMixin() {
        super(null);
        throw new AssertionError();
    }

    @Override
    public boolean charTyped(CharacterEvent event) {
        // While the menu is open, characters go only to it, never to the input field.
        if (this.voicemessages$isMenuOpen()) {
            return this.voicemessages$senderMenu.charTyped(event);
        }
        return super.charTyped(event);
    }

    @Inject(method = "init", at = @At("TAIL"))
    private void voicemessages$addRecordWidgets(CallbackInfo ci) {
        // With the input at x=4, y=200, the bars start at x=2, y=198.
        int barLeft = this.input.getX() - voicemessages$INPUT_GAP;
        int barTop = this.input.getY() - voicemessages$INPUT_GAP;
        int barHeight = this.input.getHeight();
        this.voicemessages$senderMenu = new SenderMenu();
        this.voicemessages$recordButton = this.addRenderableWidget(
                new RecordButton(barLeft, barTop, barHeight));
        this.voicemessages$recordingBar = this.addRenderableWidget(
                new RecordingBar(barLeft, barTop, barHeight));
        // The width leaves the same margin on both sides; a screen 320 wide with barLeft 2 gives
        // 316. The draft bar gets the menu so it can open it.
        this.voicemessages$draftBar = this.addRenderableWidget(new DraftBar(barLeft, barTop,
                this.width - barLeft * 2, barHeight, this.voicemessages$senderMenu));
        // The menu is only drawn, not added as a child, so the handlers in this class must pass it
        // its events.
        this.addRenderableOnly(this.voicemessages$senderMenu);
        // These are read after vanilla init, so they hold the unshifted input position.
        this.voicemessages$inputX = this.input.getX();
        this.voicemessages$inputWidth = this.input.getWidth();
        this.voicemessages$inputOffset = barHeight + voicemessages$INPUT_GAP;
    }

    @Inject(method = "render", at = @At("HEAD"))
    private void voicemessages$swapInputForRecording(GuiGraphics guiGraphics, int mouseX,
            int mouseY, float partialTick, CallbackInfo ci) {
        // The fields stay null until the init injection has run, so nothing is changed before
        // then.
        if (this.voicemessages$recordingBar == null) {
            return;
        }
        VoiceMessageSession session = VoiceMessagesClient.getSession();
        boolean recording = session != null && session.getRecorder().isRecording();
        boolean active = session != null && session.isActive();
        // This is true only when a session exists and either is active or can record.
        boolean available = active || (session != null && session.canRecord());

        // With no session, every widget is hidden and the input keeps its full width. While
        // recording, the recording bar shows. When there is an active draft that is not recording,
        // only the draft bar shows and the input is hidden.
        this.voicemessages$recordButton.visible = available && !active;
        this.voicemessages$recordingBar.visible = recording;
        this.voicemessages$draftBar.visible = active && !recording;
        // The menu is closed whenever its draft bar is hidden, so it is never left open without
        // the bar.
        if (!this.voicemessages$draftBar.visible) {
            this.voicemessages$senderMenu.close();
        }

        // With inputX 4, width 200 and offset 14, the input moves to x=18 and its width becomes
        // 186; when recording is unavailable it goes back to 4 and 200.
        int offset = available ? this.voicemessages$inputOffset : 0;
        this.input.setX(this.voicemessages$inputX + offset);
        this.input.setWidth(this.voicemessages$inputWidth - offset);
        this.input.setVisible(!active);
        this.input.setEditable(!active);
        // When the input reappears, focus moves from a mod widget back to it so typing reaches the
        // chat again.
        if (!active && this.getFocused() instanceof AbstractWidget) {
            this.setFocused(this.input);
        }
    }

    // Command suggestions render only while the input field is visible
    @WrapWithCondition(method = "render", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/client/gui/components/CommandSuggestions;render(Lnet/minecraft/client/gui/GuiGraphics;II)V"))
    private boolean voicemessages$hideSuggestionsWithInput(CommandSuggestions suggestions,
            GuiGraphics guiGraphics, int mouseX, int mouseY) {
        return this.input.isVisible();
    }

    @Inject(method = "mouseClicked", at = @At("HEAD"), cancellable = true)
    private void voicemessages$routeMenuClick(MouseButtonEvent event, boolean doubled,
            CallbackInfoReturnable<Boolean> cir) {
        if (this.voicemessages$isMenuOpen()) {
            // The menu's result becomes the return value, which cancels vanilla click handling.
            cir.setReturnValue(this.voicemessages$senderMenu.mouseClicked(event, doubled));
        }
    }

    @Inject(method = "keyPressed", at = @At("HEAD"), cancellable = true)
    private void voicemessages$routeKey(KeyEvent event, CallbackInfoReturnable<Boolean> cir) {
        if (this.voicemessages$isMenuOpen()) {
            cir.setReturnValue(this.voicemessages$senderMenu.keyPressed(event));
        } else if (!this.input.isVisible()) {
            // While the input is hidden, keys skip ChatScreen's own handling and go to the base
            // Screen handling instead.
            cir.setReturnValue(super.keyPressed(event));
        }
    }

    // Command suggestions take no clicks while the input field is hidden
    @WrapOperation(method = "mouseClicked", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/client/gui/components/CommandSuggestions;mouseClicked(Lnet/minecraft/client/input/MouseButtonEvent;)Z"))
    private boolean voicemessages$skipHiddenSuggestionsClick(CommandSuggestions suggestions,
            MouseButtonEvent event, Operation<Boolean> original) {
        // Because of short-circuiting, the suggestions are not called while the input is hidden,
        // and the result is false.
        return this.input.isVisible() && original.call(suggestions, event);
    }

    @Inject(method = "mouseScrolled", at = @At("HEAD"), cancellable = true)
    private void voicemessages$routeMenuScroll(double mouseX, double mouseY, double scrollX,
            double scrollY, CallbackInfoReturnable<Boolean> cir) {
        if (this.voicemessages$isMenuOpen()) {
            cir.setReturnValue(this.voicemessages$senderMenu.mouseScrolled(
                    mouseX, mouseY, scrollX, scrollY));
        }
    }

    /**
     * This is the scroll version of the click wrapper: hidden suggestions do not get the scroll
     * and report false.
     */
    @WrapOperation(method = "mouseScrolled", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/client/gui/components/CommandSuggestions;mouseScrolled(D)Z"))
    private boolean voicemessages$skipHiddenSuggestionsScroll(CommandSuggestions suggestions,
            double scroll, Operation<Boolean> original) {
        return this.input.isVisible() && original.call(suggestions, scroll);
    }

    @Inject(method = "removed", at = @At("TAIL"))
    private void voicemessages$discardRecording(CallbackInfo ci) {
        // This null check matters if the screen is removed before init has run.
        if (this.voicemessages$senderMenu != null) {
            this.voicemessages$senderMenu.close();
        }
        VoiceMessageSession session = VoiceMessagesClient.getSession();
        if (session != null) {
            // Discarding here means a recording or draft never outlives the chat screen.
            session.discard();
        }
    }

    @Unique
    private boolean voicemessages$isMenuOpen() {
        // It returns false until init has created the menu, so every handler above works normally
        // before then.
        return this.voicemessages$senderMenu != null && this.voicemessages$senderMenu.isOpen();
    }
}
