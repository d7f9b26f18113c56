/*
 * Extends the screen targeted here (class_408) with a command-suggestion popup, its own Enter
 * handling, clickable chat coordinates, color-picker hooks and a black box over masked input. The
 * text-update hooks rebuild suggestions, storing the set, selected index and scroll offset in
 * per-screen fields. Keys, the wheel and clicks change those fields, and each render passes them
 * to CommandSuggestionOverlay, keeping the returned layout for the next hit tests. Sending goes
 * through method_44056, where CommandManager or SafeLeaveModule may cancel it. A guard flag tells
 * the Enter handler whether to keep the screen open.
 */
package com.vallalor.mixin;

import com.vallalor.commands.CommandManager;
import com.vallalor.commands.suggestions.CommandSuggestionManager;
import com.vallalor.commands.suggestions.CommandSuggestionOverlay;
import com.vallalor.commands.suggestions.CommandSuggestions;
import com.vallalor.menu.MenuInputController;
import com.vallalor.module.Modules;
import com.vallalor.module.client.HudColorPickerController;
import com.vallalor.module.misc.HidePasswordModule;
import com.vallalor.module.misc.SafeLeaveModule;
import com.vallalor.ui.draggable.DraggableManager;
import com.vallalor.waypoint.ChatCoordinateParser;
import com.vallalor.waypoint.ChatCoordinatePopupController;

import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_303;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_338;
import net.minecraft.class_342;
import net.minecraft.class_3532;
import net.minecraft.class_408;
import net.minecraft.class_5481;

import org.lwjgl.glfw.GLFW;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Environment(EnvType.CLIENT)
@Mixin(class_408.class)
public class ChatScreenMixin {
    /**
     * Static, so one controller is shared by every screen instance; here it is only asked to keep
     * the cursor visible on open and close.
     */
    private static final MenuInputController INPUT_CONTROLLER = new MenuInputController();
    /**
     * Rows shown at once; it also bounds scrolling, so 10 entries give a largest offset of 10 - 6
     * = 4.
     */
    private static final int COMMAND_SUGGESTION_MAX_VISIBLE = 6;

    /**
     * The screen's input field; every use checks it for null first.
     */
    @Shadow
    private class_342 field_2382;

    /**
     * Current suggestions, or null when no popup should show; replaced on each text update.
     */
    @Unique
    private CommandSuggestions.SuggestionSet anoma$commandSuggestions;
    /**
     * Index into the current entries; reset to 0 for each new set and clamped wherever it is read.
     */
    @Unique
    private int anoma$commandSuggestionSelection;
    /**
     * Index of the first visible row; each render overwrites it with the layout's own scroll
     * offset.
     */
    @Unique
    private int anoma$commandSuggestionScroll;
    /**
     * Layout from the last render, or null when no popup was drawn; scroll and click handling fall
     * through to other handlers while it is null.
     */
    @Unique
    private CommandSuggestionOverlay.Layout anoma$commandSuggestionLayout;
    /**
     * Time in milliseconds of the last wheel event that moved the list.
     */
    @Unique
    private long anoma$lastScrollTime;
    /**
     * True when the last send was cancelled to show a SafeLeaveModule confirmation; the Enter
     * handler reads it to keep the screen open.
     */
    @Unique
    private boolean anoma$lastMessageGuarded;
    /**
     * Integer.MIN_VALUE means no frame yet, so the first render always counts as a mouse move.
     */
    @Unique
    private int anoma$lastSuggestionMouseX = Integer.MIN_VALUE;
    @Unique
    private int anoma$lastSuggestionMouseY = Integer.MIN_VALUE;

    @Inject(method = "method_25426()V", at = @At("TAIL"))
    private void anoma$onChatOpen(CallbackInfo ci) {
        INPUT_CONTROLLER.ensureCursorVisible(class_310.method_1551());
    }

    @Inject(method = "method_25432()V", at = @At("HEAD"))
    private void anoma$onChatClose(CallbackInfo ci) {
        // Clears suggestions first so the field's hint is removed before the screen goes away.
        INPUT_CONTROLLER.ensureCursorVisible(class_310.method_1551());
        anoma$clearSuggestionState();
        HudColorPickerController.getInstance().closeForChatClose();
    }

    @Inject(method = "method_44056(Ljava/lang/String;Z)V", at = @At("HEAD"), cancellable = true)
    private void anoma$handleSafeLeaveCommands(String message, boolean addToHistory, CallbackInfo ci) {
        // Reset on every send so a guard from an earlier message cannot leak into this one.
        anoma$lastMessageGuarded = false;
        if (CommandManager.getInstance().handleMessage(message)) {
            class_310 client = class_310.method_1551();
            // A command that CommandManager handles still goes into the chat hud's sent history
            // when asked, but the cancel below keeps it from being sent.
            if (addToHistory && client != null && client.field_1705 != null) {
                client.field_1705.method_1743().method_1803(message);
            }
            ci.cancel();
            return;
        }
        SafeLeaveModule module = Modules.optional(SafeLeaveModule.class).orElse(null);
        if (module == null) {
            return;
        }
        if (module.shouldPromptForCommand(message)) {
            class_310 client = class_310.method_1551();
            // The send is deferred; the callback repeats it with the same history flag once the
            // user confirms.
            module.showConfirmation(client, () -> module.executeCommand(client, message, addToHistory));
            ci.cancel();
            anoma$lastMessageGuarded = true;
        }
    }

    /**
     * Runs before the screen's own update so a stale hint is removed; the tail hook below
     * repopulates it.
     */
    @Inject(method = "method_23945(Ljava/lang/String;)V", at = @At("HEAD"))
    private void anoma$onChatUpdateHead(String chatText, CallbackInfo ci) {
        if (field_2382 == null || !CommandSuggestionManager.supportsInput(chatText)) {
            anoma$clearSuggestionState();
        }
    }

    @Inject(method = "method_23945(Ljava/lang/String;)V", at = @At("TAIL"))
    private void anoma$onChatUpdateTail(String chatText, CallbackInfo ci) {
        if (field_2382 != null && CommandSuggestionManager.supportsInput(chatText)) {
            CommandSuggestions.SuggestionSet suggestions = CommandSuggestionManager.collect(chatText);
            if (suggestions != null && !suggestions.isEmpty()) {
                anoma$commandSuggestions = suggestions;
                // A new set always starts at its first entry with no scroll, and that entry's
                // suffix becomes the field hint.
                anoma$commandSuggestionSelection = 0;
                anoma$commandSuggestionScroll = 0;
                anoma$updateSuggestionHint();
            } else {
                anoma$clearSuggestionState();
            }
        }
    }

    /**
     * Key handling order: Enter, then Escape for the coordinate popup and color picker, then Tab,
     * Up and Down only while suggestions exist; keys not consumed reach the screen's own handler.
     */
    @Inject(method = "method_25404(Lnet/minecraft/class_11908;)Z", at = @At("HEAD"), cancellable = true)
    private void anoma$handleSuggestionKeys(class_11908 keyInput, CallbackInfoReturnable<Boolean> cir) {
        if (field_2382 == null) {
            return;
        }
        int keyCode = keyInput.comp_4795();
        int modifiers = keyInput.comp_4797();
        // Enter or keypad Enter: submit the message ourselves so guarded commands keep the screen open
        if (keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER) {
            class_310 client = class_310.method_1551();
            if (client == null) {
                cir.setReturnValue(true);
                return;
            }
            String fullText = field_2382.method_1882();
            if (fullText == null) {
                fullText = "";
            }
            // A blank or whitespace-only message closes the screen without sending anything.
            if (fullText.trim().isEmpty()) {
                client.method_1507(null);
                cir.setReturnValue(true);
                return;
            }
            // The send below may set the flag through the send hook, so it must be cleared just
            // before the call.
            anoma$lastMessageGuarded = false;
            ((class_408)(Object) this).method_44056(fullText, true);
            // When not guarded, text and suggestions are cleared and the screen closes; a guarded
            // send leaves both in place for the confirmation.
            if (!anoma$lastMessageGuarded) {
                anoma$clearSubmittedMessage();
                client.method_1507(null);
            }
            cir.setReturnValue(true);
            return;
        }
        // Escape is consumed only if a popup or picker closes; otherwise it falls through and the
        // screen's usual Escape handling runs.
        if (keyCode == GLFW.GLFW_KEY_ESCAPE && ChatCoordinatePopupController.getInstance().handleChatEscape()) {
            cir.setReturnValue(true);
            return;
        }
        if (keyCode == GLFW.GLFW_KEY_ESCAPE && HudColorPickerController.getInstance().handleEscape()) {
            cir.setReturnValue(true);
            return;
        }
        // Tab, Up and Down keep their usual meaning when no popup is shown.
        if (!anoma$hasCommandSuggestions()) {
            return;
        }

        // Tab completes the selection, Shift+Tab moves backwards
        if (keyCode == GLFW.GLFW_KEY_TAB) {
            if ((modifiers & GLFW.GLFW_MOD_SHIFT) != 0) {
                if (anoma$moveSelection(-1)) {
                    cir.setReturnValue(true);
                } else {
                    cir.setReturnValue(true);
                }
            } else {
                // Tab inserts the selected suffix; if that suffix is empty and there are other
                // entries it moves to the next one, and in every case the key is consumed.
                if (anoma$applySelectedSuggestion()) {
                    cir.setReturnValue(true);
                } else if (anoma$getSuggestionCount() > 1 && anoma$moveSelection(1)) {
                    cir.setReturnValue(true);
                } else {
                    cir.setReturnValue(true);
                }
            }
            return;
        }

        if (keyCode == GLFW.GLFW_KEY_UP) {
            // With a non-empty set this always moves and wraps, so Up and Down are consumed while
            // the popup is open.
            if (anoma$moveSelection(-1)) {
                cir.setReturnValue(true);
            }
            return;
        }

        if (keyCode == GLFW.GLFW_KEY_DOWN) {
            if (anoma$moveSelection(1)) {
                cir.setReturnValue(true);
            }
            return;
        }
    }

    /**
     * Wheel priority: color picker, then the popup when the cursor is over it, otherwise
     * DraggableManager; anything left unconsumed reaches the screen.
     */
    @Inject(method = "method_25401(DDDD)Z", at = @At("HEAD"), cancellable = true)
    private void anoma$handleSuggestionScroll(double mouseX, double mouseY, double horizontalAmount, double verticalAmount, CallbackInfoReturnable<Boolean> cir) {
        if (HudColorPickerController.getInstance().handleMouseScroll(mouseX, mouseY, horizontalAmount, verticalAmount)) {
            cir.setReturnValue(true);
            return;
        }
        if (!anoma$hasCommandSuggestions() || anoma$commandSuggestionLayout == null) {
            if (DraggableManager.getInstance().handleChatScroll(mouseX, mouseY, verticalAmount)) {
                cir.setReturnValue(true);
            }
            return;
        }
        if (!anoma$commandSuggestionLayout.contains(mouseX, mouseY)) {
            if (DraggableManager.getInstance().handleChatScroll(mouseX, mouseY, verticalAmount)) {
                cir.setReturnValue(true);
            }
            return;
        }
        // Positive vertical amount (wheel up) lowers the offset; at either end the scroll helper
        // returns false and the event passes on.
        if (verticalAmount > 0.0) {
            if (anoma$scrollSuggestions(-1)) {
                anoma$lastScrollTime = System.currentTimeMillis();
                cir.setReturnValue(true);
            }
        } else if (verticalAmount < 0.0) {
            if (anoma$scrollSuggestions(1)) {
                anoma$lastScrollTime = System.currentTimeMillis();
                cir.setReturnValue(true);
            }
        }
    }

    /**
     * Click priority: color picker, right button (1) opening the picker for a hovered HUD element,
     * then only left button (0) for the coordinate popup, suggestion rows and finally chat
     * coordinates.
     */
    @Inject(method = "method_25402(Lnet/minecraft/class_11909;Z)Z", at = @At("HEAD"), cancellable = true)
    private void anoma$handleSuggestionClick(class_11909 click, boolean doubled, CallbackInfoReturnable<Boolean> cir) {
        double mouseX = click.comp_4798();
        double mouseY = click.comp_4799();
        int button = click.method_74245();
        if (HudColorPickerController.getInstance().handleMouseClick(mouseX, mouseY, button)) {
            cir.setReturnValue(true);
            return;
        }
        if (button == 1 && HudColorPickerController.getInstance().openForHoveredHud(mouseX, mouseY)) {
            cir.setReturnValue(true); return;
        }
        if (button != 0) {
            return;
        }
        if (ChatCoordinatePopupController.getInstance().handleChatClick(mouseX, mouseY)) {
            cir.setReturnValue(true);
            return;
        }
        if (anoma$hasCommandSuggestions() && anoma$commandSuggestionLayout != null) {
            int entryIndex = anoma$commandSuggestionLayout.entryIndexAt(mouseX, mouseY);
            if (entryIndex >= 0 && entryIndex < anoma$getSuggestionCount()) {
                // Mouse selection leaves the scroll alone, and the clicked entry's suffix is
                // inserted at once.
                anoma$setSelection(entryIndex, false);
                anoma$applySelectedSuggestion();
                cir.setReturnValue(true);
                return;
            }
        }
        ChatCoordinateParser.Match match = anoma$findClickedCoordinates(mouseX, mouseY);
        if (match == null) {
            return;
        }
        class_310 client = class_310.method_1551();
        if (client == null) {
            return;
        }
        ChatCoordinatePopupController.getInstance().open(match);
        cir.setReturnValue(true);
    }

    /**
     * Draws the popup after the screen has drawn itself and stores the resulting layout for the
     * scroll and click handlers; the password box is drawn last so it sits on top.
     */
    @Inject(method = "method_25394(Lnet/minecraft/class_332;IIF)V", at = @At("TAIL"))
    private void anoma$renderSuggestions(class_332 context, int mouseX, int mouseY, float delta, CallbackInfo ci) {
        if (!anoma$hasCommandSuggestions() || field_2382 == null) {
            anoma$commandSuggestionLayout = null;
            anoma$renderMaskedPasswordOverlay(context);
            return;
        }
        List<CommandSuggestions.SuggestionEntry> entries = anoma$commandSuggestions.entries();
        if (entries.isEmpty()) {
            anoma$commandSuggestionLayout = null;
            anoma$renderMaskedPasswordOverlay(context);
            return;
        }
        class_310 client = class_310.method_1551();
        // With no client neither the popup nor the password box is drawn.
        if (client == null) {
            anoma$commandSuggestionLayout = null;
            return;
        }
        class_327 renderer = client.field_1772;
        int screenWidth = client.method_22683().method_4486();
        CommandSuggestionOverlay.Layout layout = CommandSuggestionOverlay.render(
                context,
                renderer,
                field_2382,
                screenWidth,
                entries,
                anoma$commandSuggestionSelection,
                anoma$commandSuggestionScroll,
                COMMAND_SUGGESTION_MAX_VISIBLE,
                mouseX,
                mouseY
        );
        anoma$commandSuggestionLayout = layout;
        if (layout != null) {
            // The overlay may clamp the offset, so its value is adopted to keep scroll state
            // consistent with what is on screen.
            anoma$commandSuggestionScroll = layout.scrollOffset();
            boolean mouseMoved = mouseX != anoma$lastSuggestionMouseX || mouseY != anoma$lastSuggestionMouseY;
            anoma$lastSuggestionMouseX = mouseX;
            anoma$lastSuggestionMouseY = mouseY;
            int hoveredIndex = layout.entryIndexAt(mouseX, mouseY);
            // Hover changes the selection only when the mouse moved since the last frame, so a
            // still cursor does not undo keyboard selection.
            if (mouseMoved && hoveredIndex >= 0) {
                anoma$setSelection(hoveredIndex, false);
            }
        }
        anoma$renderMaskedPasswordOverlay(context);
    }

    @Inject(method = "method_25394(Lnet/minecraft/class_332;IIF)V", at = @At("HEAD"))
    private void anoma$maskPasswordInput(class_332 context, int mouseX, int mouseY, float delta, CallbackInfo ci) {

    }

    /**
     * Resets all popup state and clears the field's hint by passing null to method_1887.
     */
    @Unique
    private void anoma$clearSuggestionState() {
        anoma$commandSuggestions = null;
        anoma$commandSuggestionSelection = 0;
        anoma$commandSuggestionScroll = 0;
        anoma$commandSuggestionLayout = null;
        if (field_2382 != null) {
            field_2382.method_1887(null);
        }
    }

    @Unique
    private void anoma$clearSubmittedMessage() {
        anoma$clearSuggestionState();
        // Clears the text only when there is some.
        if (field_2382 != null && !field_2382.method_1882().isEmpty()) {
            field_2382.method_1852("");
        }
    }

    /**
     * Gate used by every helper: suggestions count only when a set exists and has entries.
     */
    @Unique
    private boolean anoma$hasCommandSuggestions() {
        return anoma$commandSuggestions != null && !anoma$commandSuggestions.entries().isEmpty();
    }

    /**
     * Shows the selected entry's completion suffix as the field hint, or clears it when there is
     * none.
     */
    @Unique
    private void anoma$updateSuggestionHint() {
        if (field_2382 == null) {
            return;
        }
        String suffix = anoma$getSelectedSuffix();
        field_2382.method_1887(suffix);
    }

    @Unique
    private String anoma$getSelectedSuffix() {
        if (!anoma$hasCommandSuggestions()) {
            return null;
        }
        java.util.List<CommandSuggestions.SuggestionEntry> entries = anoma$commandSuggestions.entries();
        if (entries.isEmpty()) {
            return null;
        }
        // Clamping maps a stale index onto a real entry: selection 7 with 3 entries reads entry 2.
        int index = class_3532.method_15340(anoma$commandSuggestionSelection, 0, entries.size() - 1);
        CommandSuggestions.SuggestionEntry entry = entries.get(index);
        return entry.completionSuffix();
    }

    @Unique
    private boolean anoma$moveSelection(int delta) {
        if (!anoma$hasCommandSuggestions()) {
            return false;
        }
        List<CommandSuggestions.SuggestionEntry> entries = anoma$commandSuggestions.entries();
        if (entries.isEmpty()) {
            return false;
        }
        int size = entries.size();
        // floorMod wraps both ways: selection 0, delta -1, size 5 gives 4; selection 4, delta 1
        // gives 0.
        int index = Math.floorMod(anoma$commandSuggestionSelection + delta, size);
        anoma$setSelection(index, true);
        return true;
    }

    /**
     * Clamps the index, stores it and refreshes the hint; keyboard moves pass adjustScroll true,
     * while hover and click pass false so the list does not jump under the pointer.
     */
    @Unique
    private void anoma$setSelection(int index, boolean adjustScroll) {
        if (!anoma$hasCommandSuggestions()) {
            return;
        }
        List<CommandSuggestions.SuggestionEntry> entries = anoma$commandSuggestions.entries();
        if (entries.isEmpty()) {
            return;
        }
        int clampedIndex = class_3532.method_15340(index, 0, entries.size() - 1);
        anoma$commandSuggestionSelection = clampedIndex;
        if (adjustScroll) {
            anoma$ensureSelectionVisible(entries.size());
        }
        anoma$updateSuggestionHint();
    }

    /**
     * Returns true only when the offset really changed, so the wheel event is consumed only then;
     * with 8 entries the largest offset is 2, and 2 + 1 clamps back to 2, giving false.
     */
    @Unique
    private boolean anoma$scrollSuggestions(int delta) {
        if (!anoma$hasCommandSuggestions()) {
            return false;
        }
        int totalEntries = anoma$getSuggestionCount();
        if (totalEntries <= 0) {
            return false;
        }
        int maxVisible = Math.max(1, COMMAND_SUGGESTION_MAX_VISIBLE);
        int maxOffset = Math.max(0, totalEntries - maxVisible);
        if (maxOffset == 0) {
            return false;
        }
        int newOffset = class_3532.method_15340(anoma$commandSuggestionScroll + delta, 0, maxOffset);
        if (newOffset == anoma$commandSuggestionScroll) {
            return false;
        }
        anoma$commandSuggestionScroll = newOffset;
        return true;
    }

    /**
     * Scrolls the minimum needed to show the selection: with 10 entries, 6 visible, scroll 0 and
     * selection 7, scroll becomes 7 - 6 + 1 = 2, showing rows 2 to 7.
     */
    @Unique
    private void anoma$ensureSelectionVisible(int totalEntries) {
        int maxVisible = Math.max(1, COMMAND_SUGGESTION_MAX_VISIBLE);
        int visible = Math.min(totalEntries, maxVisible);
        if (visible <= 0) {
            anoma$commandSuggestionScroll = 0;
            return;
        }
        if (anoma$commandSuggestionSelection < anoma$commandSuggestionScroll) {
            anoma$commandSuggestionScroll = anoma$commandSuggestionSelection;
        } else if (anoma$commandSuggestionSelection >= anoma$commandSuggestionScroll + visible) {
            anoma$commandSuggestionScroll = anoma$commandSuggestionSelection - visible + 1;
        }
        // Keeps the offset within 0 and total minus visible, so the last page is never partly
        // empty.
        int maxOffset = Math.max(0, totalEntries - visible);
        if (anoma$commandSuggestionScroll > maxOffset) {
            anoma$commandSuggestionScroll = maxOffset;
        }
        if (anoma$commandSuggestionScroll < 0) {
            anoma$commandSuggestionScroll = 0;
        }
    }

    /**
     * Writes the selected suffix into the field through method_1867; returns false when there is
     * nothing to add, which lets Tab cycle instead.
     */
    @Unique
    private boolean anoma$applySelectedSuggestion() {
        String suffix = anoma$getSelectedSuffix();
        if (suffix == null || suffix.isEmpty()) {
            return false;
        }
        field_2382.method_1867(suffix);
        return true;
    }

    @Unique
    private int anoma$getSuggestionCount() {
        return anoma$hasCommandSuggestions() ? anoma$commandSuggestions.entries().size() : 0;
    }

    @Unique
    private ChatCoordinateParser.Match anoma$findClickedCoordinates(double mouseX, double mouseY) {
        class_310 client = class_310.method_1551();
        if (client == null || client.field_1705 == null) {
            return null;
        }
        class_338 chatHud = client.field_1705.method_1743();
        // Needs the ChatHudAccessor view of the chat hud for scale, line height, scroll and the
        // visible message list; without it, clicks find nothing.
        if (!(chatHud instanceof ChatHudAccessor accessor)) {
            return null;
        }
        double scale = accessor.anoma$getChatScale();
        int lineHeight = accessor.anoma$getLineHeight();
        if (scale <= 0.0 || lineHeight <= 0) {
            return null;
        }
        // Map the mouse position to a chat line, counted upwards from the bottom of the chat area
        double chatLineX = Math.floor((mouseX - 2.0) / scale);
        // Example: window height 480, mouseY 400, scale 1, line height 9 gives floor((480 - 400 -
        // 40) / 9) = 4, the fifth line up.
        double chatLineY = Math.floor((client.method_22683().method_4502() - mouseY - 40.0) / (scale * lineHeight));
        // Rejects points left of the text, wider than the scaled chat width, or above the number
        // of lines the hud shows.
        if (chatLineX < 0.0 || chatLineY < 0.0 || chatLineX > Math.floor(chatHud.method_1811() / scale) || chatLineY >= chatHud.method_1813()) {
            return null;
        }
        // Adds the scrolled line count so the index points into the full visible-message list, not
        // just the rows on screen.
        int lineIndex = (int) chatLineY + accessor.anoma$getScrolledLines();
        List<class_303.class_7590> visibleMessages = accessor.anoma$getVisibleMessages();
        if (lineIndex < 0 || lineIndex >= visibleMessages.size()) {
            return null;
        }
        // Only the clicked line is parsed, and only its first coordinate match is used.
        String lineText = anoma$orderedTextToString(visibleMessages.get(lineIndex).comp_896());
        return ChatCoordinateParser.findFirst(lineText);
    }

    /**
     * Flattens styled text into plain text by appending each code point in order and ignoring
     * style; null gives an empty string.
     */
    @Unique
    private static String anoma$orderedTextToString(class_5481 text) {
        if (text == null) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        text.accept((index, style, codePoint) -> {
            builder.appendCodePoint(codePoint);
            return true;
        });
        return builder.toString();
    }

    @Unique
    private void anoma$renderMaskedPasswordOverlay(class_332 context) {
        if (field_2382 == null) {
            return;
        }
        String originalText = field_2382.method_1882();
        // Draws only when HidePasswordModule wants the current text masked, masking changes it and
        // a mask start index is given.
        if (!HidePasswordModule.shouldMaskInput(originalText)) {
            return;
        }
        class_310 client = class_310.method_1551();
        if (client == null) {
            return;
        }
        String maskedText = HidePasswordModule.maskInput(originalText);
        if (maskedText == null || maskedText.equals(originalText)) {
            return;
        }
        int maskStartIndex = HidePasswordModule.getMaskStartIndex(originalText);
        if (maskStartIndex < 0) {
            return;
        }

        // Cover the visible part of the secret with a black box drawn over the text field
        TextFieldWidgetAccessor accessor = (TextFieldWidgetAccessor) field_2382;
        // The field may be scrolled horizontally, so only text from its first shown character,
        // trimmed by method_27523 to the inner width, is measured.
        int firstCharacterIndex = class_3532.method_15340(accessor.anoma$getFirstCharacterIndex(), 0, maskedText.length());
        int innerWidth = field_2382.method_1859();
        String visibleOriginal = client.field_1772.method_27523(originalText.substring(firstCharacterIndex), innerWidth);
        // Example: mask starts at 7 and the field shows from character 3, so the box begins after
        // 4 visible characters and covers the rest.
        int visibleMaskStart = Math.max(0, maskStartIndex - firstCharacterIndex);
        if (visibleMaskStart >= visibleOriginal.length()) {
            return;
        }
        String visiblePrefix = visibleOriginal.substring(0, Math.min(visibleMaskStart, visibleOriginal.length()));
        String visibleOriginalSuffix = visibleOriginal.substring(Math.min(visibleMaskStart, visibleOriginal.length()));
        if (visibleOriginalSuffix.isEmpty()) {
            return;
        }
        int fieldX = field_2382.method_46426();
        int fieldY = field_2382.method_46427();
        int fieldHeight = field_2382.method_25364();
        int textX = fieldX + client.field_1772.method_1727(visiblePrefix);
        // The box is centred on the text row, widened by one pixel on each side, and filled opaque
        // black.
        int textY = fieldY + (fieldHeight - client.field_1772.field_2000) / 2 - 1;
        int coverWidth = client.field_1772.method_1727(visibleOriginalSuffix);
        context.method_25294(textX - 1, textY, textX + coverWidth + 1, textY + client.field_1772.field_2000, 0xFF000000);
    }
}
