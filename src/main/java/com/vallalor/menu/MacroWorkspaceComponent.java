/*
 * Draws and drives a two-pane macro editor: a searchable, scrollable list of macros on the left
 * and a create/edit form on the right. Each render call rebuilds a LayoutSnapshot from the frame
 * and caches it with the filtered macro list, and the mouse and keyboard handlers hit-test against
 * that cached state. So handlers do nothing useful until render has run at least once. Edits go
 * into a MacroDraft that is validated and handed to MacroManager on save. Deleted macros are
 * removed from the manager at once but kept in pendingDeletions so their rows can fade out over
 * later frames.
 */
package com.vallalor.menu;

import com.vallalor.macro.MacroDefinition;
import com.vallalor.macro.MacroManager;
import com.vallalor.macro.MacroModifier;
import com.vallalor.module.client.MenuSettingsModule;
import com.vallalor.render.animation.AnimationSystem;
import com.vallalor.render.animation.Easings;
import com.vallalor.render.animation.SpringConfig;
import com.vallalor.render.animation.SpringFloatAnimator;
import com.vallalor.render.core.Renderer2D;
import com.vallalor.render.text.FontObject;
import com.vallalor.render.text.FontRegistry;
import com.vallalor.render.utils.Color;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_11908;
import net.minecraft.class_310;
import net.minecraft.class_3675;
import org.lwjgl.glfw.GLFW;

/**
 * Renders and handles the macro workspace tab inside the shared menu layout.
 */
@Environment(EnvType.CLIENT)
final class MacroWorkspaceComponent {
    /**
     * Corner radius of the outer shell; the blur uses it minus OUTER_BLUR_INSET, and the outline
     * uses it minus 8.
     */
    private static final float OUTER_RADIUS = 34.0f;
    /**
     * Pulls the blur region in on every side so the blurred pixels stay inside the shell's rounded
     * edge.
     */
    private static final float OUTER_BLUR_INSET = 0.9f;
    private static final float SECTION_RADIUS = 22.0f;
    private static final float INPUT_RADIUS = 14.0f;
    /**
     * Height of the title band; the shaded body rect and the content panes both start below it.
     */
    private static final float HEADER_HEIGHT = 68.0f;
    private static final float HEADER_TITLE_SIZE = 24.0f;
    private static final float HEADER_SUBTITLE_SIZE = 15.0f;
    private static final float SECTION_TITLE_SIZE = 21.0f;
    private static final float BODY_TEXT_SIZE = 16.0f;
    private static final float SUPPORT_TEXT_SIZE = 15.0f;
    private static final float FIELD_LABEL_SIZE = 17.0f;
    private static final float FIELD_TEXT_SIZE = 17.0f;
    private static final float BUTTON_TEXT_SIZE = 16.5f;
    private static final float MINI_BUTTON_TEXT_SIZE = 15.0f;
    /**
     * Row pitch is LIST_ROW_HEIGHT + LIST_ROW_SPACING = 90, and each wheel notch scrolls by
     * exactly that pitch.
     */
    private static final float LIST_ROW_HEIGHT = 80.0f;
    private static final float LIST_ROW_SPACING = 10.0f;
    private static final float LIST_SCROLL_STEP = LIST_ROW_HEIGHT + LIST_ROW_SPACING;

    /**
     * Glass-style background; SOLID_BACKGROUND replaces it when the menu's solid style is enabled.
     */
    private static final int BACKGROUND = Color.getRGB(0x1D1917, 0.48);
    private static final int WORKSPACE_SHADE = GlassTheme.SHELL_SHADE;
    private static final int INNER_SHADE = Color.getRGB(0x000000, 0.08);
    private static final int SURFACE = GlassTheme.SURFACE;
    private static final int SURFACE_ALT = GlassTheme.SURFACE_SOFT;
    private static final int SURFACE_HOVER = GlassTheme.SURFACE_HOVER;
    private static final int OUTLINE = Color.getRGB(0xFFF6E9, 0.13);
    private static final int SOLID_BACKGROUND = Color.getRGB(0x181412, 0.96);
    private static final int SOLID_INNER_SHADE = Color.getRGB(0x000000, 0.04);
    private static final int SOLID_OUTLINE = Color.getRGB(0xFFF6E9, 0.24);
    private static final int SECTION_OUTLINE = GlassTheme.OUTLINE;
    private static final int TEXT_PRIMARY = GlassTheme.TEXT_PRIMARY;
    private static final int TEXT_SECONDARY = GlassTheme.TEXT_SECONDARY;
    private static final int TEXT_MUTED = GlassTheme.TEXT_MUTED;
    private static final int ACCENT = GlassTheme.OUTLINE_ACTIVE;
    private static final int ACCENT_TEXT = 0xFFF5F2ED;
    private static final int DELETE_ACCENT = GlassTheme.SURFACE_ACTIVE;
    private static final int NOTICE_TEXT = GlassTheme.TEXT_SECONDARY;

    /**
     * Spring settings for hover fades; UI_SELECT_SPRING drives selection, enabled state and the
     * deletion fade.
     */
    private static final SpringConfig UI_HOVER_SPRING = SpringConfig.of(2.2f, 0.78f);
    private static final SpringConfig UI_SELECT_SPRING = SpringConfig.of(2.0f, 0.76f);

    private final MacroManager macroManager = MacroManager.getInstance();
    /**
     * Holds search text, the draft, the selection, list scroll and the status line, all kept
     * across frames.
     */
    private final ScopeViewState state = new ScopeViewState();
    /**
     * Per-macro row hover/selection animators, created on first draw and removed once a deletion
     * finishes fading.
     */
    private final Map<UUID, RowVisualState> rowVisualStates = new HashMap<>();
    /**
     * Animators keyed by strings: "new", "save" and "cancel" for the fixed buttons, and "toggle:",
     * "edit:" or "delete:" plus a macro id for row buttons.
     */
    private final Map<String, ButtonVisualState> buttonVisualStates = new HashMap<>();
    /**
     * Macros already removed from the manager whose rows are still fading out, keyed by id;
     * resolveFilteredMacros skips these ids.
     */
    private final Map<UUID, PendingDeletion> pendingDeletions = new HashMap<>();
    private final ButtonVisualState searchFieldVisual = new ButtonVisualState();
    private final ButtonVisualState nameFieldVisual = new ButtonVisualState();
    private final ButtonVisualState messageFieldVisual = new ButtonVisualState();
    private final ButtonVisualState bindingFieldVisual = new ButtonVisualState();

    /**
     * Set by render and read by every input handler; it stays null until the first frame.
     */
    private LayoutSnapshot layoutSnapshot;
    /**
     * The list drawn last frame; findRowHit and findRowBounds walk it, so their row positions
     * match what is on screen.
     */
    private List<MacroDefinition> filteredMacros = List.of();
    /**
     * Frame timestamp used only for the caret blink.
     */
    private long lastFrameTimeMillis = 0L;
    /**
     * Set together with state.capturingBinding; only the mouse-click path reads it to decide
     * whether a click becomes the binding.
     */
    private boolean bindingCaptureArmed = false;

    /**
     * Renders the macro workspace inside the supplied menu frame.
     */
    void render(Renderer2D renderer, FontObject font, BoundingFrame frame, float blurFactor, double mouseX, double mouseY) {
        // Fails fast on missing inputs before any state is touched.
        Objects.requireNonNull(renderer, "renderer");
        Objects.requireNonNull(font, "font");
        Objects.requireNonNull(frame, "frame");

        // Runs first so a selection deleted elsewhere drops back to a blank draft before the
        // editor is drawn.
        refreshSelection();

        // Layout, timestamp and filtered list are refreshed before drawing, and the handlers reuse
        // these values until the next frame.
        LayoutSnapshot layout = buildLayout(frame);
        this.layoutSnapshot = layout;
        this.lastFrameTimeMillis = System.currentTimeMillis();
        this.filteredMacros = resolveFilteredMacros();

        // Blur is skipped when the factor is near zero or the solid style is on; the strength is
        // 25 × blurFactor, e.g. 0.5 gives 12.5.
        if (blurFactor > 0.001f && !isSolidClickGuiStyle()) {
            float blurX = layout.outer.x + OUTER_BLUR_INSET;
            float blurY = layout.outer.y + OUTER_BLUR_INSET;
            float blurWidth = layout.outer.width - OUTER_BLUR_INSET * 2.0f;
            float blurHeight = layout.outer.height - OUTER_BLUR_INSET * 2.0f;
            renderer.prepareBlurRegion(blurX, blurY, blurWidth, blurHeight, 25.0f * blurFactor);
            renderer.blurRegion(
                blurX,
                blurY,
                blurWidth,
                blurHeight,
                Math.max(0.0f, OUTER_RADIUS - OUTER_BLUR_INSET),
                blurFactor
            );
        }

        int background = isSolidClickGuiStyle() ? SOLID_BACKGROUND : BACKGROUND;
        int outline = isSolidClickGuiStyle() ? SOLID_OUTLINE : OUTLINE;
        renderer.shadow(
            layout.outer.x,
            layout.outer.y,
            layout.outer.width,
            layout.outer.height,
            OUTER_RADIUS,
            6.0f,
            1.0f,
            0x33000000
        );
        renderer.rect(layout.outer.x, layout.outer.y, layout.outer.width, layout.outer.height, OUTER_RADIUS, background);
        // Fills from the header's bottom edge down, rounding only the two bottom corners so the
        // shaded body meets the flat header line.
        renderer.rect(layout.outer.x, layout.outer.y + HEADER_HEIGHT, layout.outer.width, layout.outer.height - HEADER_HEIGHT, 0.0f, 0.0f, OUTER_RADIUS, OUTER_RADIUS, WORKSPACE_SHADE);
        renderer.rectOutline(layout.outer.x, layout.outer.y, layout.outer.width, layout.outer.height, OUTER_RADIUS - 8.0f, outline, 0.5f);

        renderHeader(renderer, "Macros", "Manage binds and actions");
        renderListPane(renderer, font, layout, mouseX, mouseY);
        renderEditorPane(renderer, font, layout, mouseX, mouseY);
    }

    /**
     * Centres both lines on the shell: x = outer.x + width/2 − textWidth/2. For a 1000-wide shell
     * and a 120-wide title, the title starts at 440. It reads layoutSnapshot, so render must set
     * that field first.
     */
    private void renderHeader(Renderer2D renderer, String title, String subtitle) {
        float titleWidth = renderer.measureText(FontRegistry.INTER_SEMIBOLD, title, HEADER_TITLE_SIZE).width;
        renderer.text(FontRegistry.INTER_SEMIBOLD, layoutSnapshot.outer.x + layoutSnapshot.outer.width * 0.5f - titleWidth * 0.5f, layoutSnapshot.outer.y + 35.0f, HEADER_TITLE_SIZE, title, TEXT_PRIMARY);

        float subtitleWidth = renderer.measureText(FontRegistry.INTER_MEDIUM, subtitle, HEADER_SUBTITLE_SIZE).width;
        renderer.text(FontRegistry.INTER_MEDIUM, layoutSnapshot.outer.x + layoutSnapshot.outer.width * 0.5f - subtitleWidth * 0.5f, layoutSnapshot.outer.y + 54.0f, HEADER_SUBTITLE_SIZE, subtitle, TEXT_MUTED);
    }

    /**
     * Handles mouse clicks for macro management and binding capture.
     */
    boolean handleMouseClick(double mouseX, double mouseY, int button) {
        // Hit tests use the layout of the last rendered frame, so clicks match what the user saw.
        LayoutSnapshot layout = this.layoutSnapshot;
        if (layout == null) {
            return false;
        }

        // While a capture is armed, any mouse button from 0 to 7 (the GLFW mouse range) becomes
        // the binding. This check runs before all other hit tests, so the click is used up
        // wherever it lands. The click on the bind button that armed the capture returned earlier,
        // so it is never captured itself.
        if (bindingCaptureArmed && button >= 0 && button <= 7) {
            state.draft.assignBinding(button, true);
            bindingCaptureArmed = false;
            state.capturingBinding = false;
            return true;
        }

        // Only left and right clicks go on; right clicks reach just the field blur and the final
        // inside-shell check.
        if (button != 0 && button != 1) {
            return false;
        }

        boolean leftClick = button == 0;
        TextInputState clickedField = null;

        // Only a left click can focus a text field; clickedField stays null when the click misses
        // all three.
        if (leftClick) {
            if (layout.searchField.contains(mouseX, mouseY)) {
                clickedField = state.searchField;
            } else if (layout.nameField.contains(mouseX, mouseY)) {
                clickedField = state.draft.nameField;
            } else if (layout.messageField.contains(mouseX, mouseY)) {
                clickedField = state.draft.messageField;
            }
        }

        // Every left or right click clears focus from all fields first, so at most one field is
        // focused afterwards and clicking empty space unfocuses everything.
        blurAllFields();
        if (clickedField != null) {
            clickedField.setFocused(true);
            clickedField.moveCursorToEnd();
        }

        if (leftClick && layout.newButton.contains(mouseX, mouseY)) {
            state.beginNewDraft();
            state.setMessage("New macro draft", false);
            return true;
        }

        // Row buttons are tested in the order toggle, delete, then edit or the row body, and only
        // inside the list viewport. Rows scrolled out of view therefore cannot be hit even when
        // findRowHit would match them.
        if (leftClick && layout.listViewport.contains(mouseX, mouseY)) {
            MacroRowHit hit = findRowHit(layout, mouseX, mouseY);
            if (hit != null) {
                // Uses the button's shrunken hoverBounds, so the 2-pixel rim of each button falls
                // through to the row body and selects the macro.
                if (hit.toggleButton.hoverBounds().contains(mouseX, mouseY)) {
                    macroManager.setMacroEnabled(hit.macro.getId(), !hit.macro.isEnabled());
                    // Reloads the draft when the toggled macro is the one being edited, so the
                    // draft's fields match the manager again after the toggle.
                    if (state.selectedMacroId != null && state.selectedMacroId.equals(hit.macro.getId())) {
                        loadDraft(hit.macro.getId());
                    }
                    return true;
                }
                if (hit.deleteButton.hoverBounds().contains(mouseX, mouseY)) {
                    // Queues the fade and removes the macro from the manager; if it was being
                    // edited, the editor switches to a blank draft.
                    queueDeletion(hit.macro, hit.rowBounds);
                    if (state.selectedMacroId != null && state.selectedMacroId.equals(hit.macro.getId())) {
                        state.beginNewDraft();
                    }
                    state.setMessage("Macro deleted", false);
                    return true;
                }
                if (hit.editButton.hoverBounds().contains(mouseX, mouseY) || hit.rowBounds.contains(mouseX, mouseY)) {
                    loadDraft(hit.macro.getId());
                    return true;
                }
            }
        }

        if (leftClick && layout.bindingButton.contains(mouseX, mouseY)) {
            state.capturingBinding = true;
            bindingCaptureArmed = true;
            return true;
        }

        // saveDraft checks validation again, so clicking a disabled-looking Save with invalid
        // input does nothing.
        if (leftClick && layout.saveButton.contains(mouseX, mouseY)) {
            saveDraft();
            return true;
        }

        // With a selection, Cancel reloads the stored macro and drops unsaved edits; without one,
        // it empties the draft.
        if (leftClick && layout.cancelButton.contains(mouseX, mouseY)) {
            if (state.selectedMacroId != null) {
                loadDraft(state.selectedMacroId);
            } else {
                state.beginNewDraft();
            }
            state.setMessage("Draft cleared", false);
            return true;
        }

        // Clicks anywhere inside the shell are reported as handled even when they hit no control.
        return layout.outer.contains(mouseX, mouseY);
    }

    private static boolean isSolidClickGuiStyle() {
        // When the settings module is unavailable (null), the glass style is used.
        MenuSettingsModule module = MenuSettingsModule.getInstanceIfAvailable();
        return module != null && module.isSolidClickGuiStyle();
    }

    /**
     * Handles list scrolling with the mouse wheel.
     */
    boolean handleMouseScroll(double mouseX, double mouseY, double horizontal, double vertical) {
        LayoutSnapshot layout = this.layoutSnapshot;
        // Ignored unless the pointer is over the list viewport and the wheel moved vertically by a
        // meaningful amount.
        if (layout == null || !layout.listViewport.contains(mouseX, mouseY) || Math.abs(vertical) <= 0.0001) {
            return false;
        }

        float maxScroll = computeMaxListScroll(layout, this.filteredMacros.size());
        // A positive vertical value scrolls toward the top. Example: scroll 180, vertical +1, max
        // 300 gives 180 − 90 = 90; at scroll 0 the same notch clamps to 0.
        float updated = clamp(state.listScroll - (float) vertical * LIST_SCROLL_STEP, 0.0f, maxScroll);
        // A change of half a pixel or less is not applied, but the event still counts as handled.
        if (Math.abs(updated - state.listScroll) <= 0.5f) {
            return true;
        }

        state.listScroll = updated;
        return true;
    }

    /**
     * Handles keyboard editing and shortcut capture.
     */
    boolean handleKeyInput(int key, int scancode, int action, int modifiers) {
        // During capture, the first key press either cancels (Escape) or becomes a keyboard
        // binding with no modifier, and it is always consumed.
        if (state.capturingBinding && action == GLFW.GLFW_PRESS) {
            if (key == GLFW.GLFW_KEY_ESCAPE) {
                state.capturingBinding = false;
                bindingCaptureArmed = false;
            } else {
                state.draft.assignBinding(key, false);
                state.capturingBinding = false;
                bindingCaptureArmed = false;
            }
            return true;
        }

        // Release events are consumed while a field is focused or a capture is running, so they do
        // not reach other handlers.
        if (action != GLFW.GLFW_PRESS && action != GLFW.GLFW_REPEAT) {
            return this.isKeyboardCaptured();
        }

        // Tab moves focus forward and Shift+Tab moves it back; this works even when no field is
        // focused and then focuses the search field.
        if (key == GLFW.GLFW_KEY_TAB) {
            cycleFocus((modifiers & GLFW.GLFW_MOD_SHIFT) == 0);
            return true;
        }

        // At most one field is focused, and it gets the key; its result decides whether the event
        // is consumed.
        if (state.searchField.isFocused()) {
            return state.searchField.handleKeyPressed(key, modifiers);
        }
        if (state.draft.nameField.isFocused()) {
            return state.draft.nameField.handleKeyPressed(key, modifiers);
        }
        if (state.draft.messageField.isFocused()) {
            return state.draft.messageField.handleKeyPressed(key, modifiers);
        }

        // Delete with no focused field deletes the selected macro; inside a field it was already
        // handled above as a character delete.
        if (key == GLFW.GLFW_KEY_DELETE && state.selectedMacroId != null) {
            MacroDefinition macro = macroManager.getMacro(state.selectedMacroId);
            if (macro != null) {
                // Animates from the row's current on-screen slot, or from the first slot if the
                // macro is filtered out.
                queueDeletion(macro, findRowBounds(layoutSnapshot, macro.getId()));
                state.beginNewDraft();
                state.setMessage("Macro deleted", false);
                return true;
            }
        }

        return false;
    }

    /**
     * Handles text input for the active field.
     */
    boolean handleCharTyped(int codePoint, int modifiers) {
        // Printable characters go only to the focused field; with none focused the character is
        // not consumed.
        if (state.searchField.isFocused()) {
            return state.searchField.handleCharTyped(codePoint);
        }
        if (state.draft.nameField.isFocused()) {
            return state.draft.nameField.handleCharTyped(codePoint);
        }
        if (state.draft.messageField.isFocused()) {
            return state.draft.messageField.handleCharTyped(codePoint);
        }
        return false;
    }

    /**
     * True while a field has focus or a binding capture is pending; the release branch of
     * handleKeyInput returns this value.
     */
    boolean isKeyboardCaptured() {
        return state.capturingBinding
            || state.searchField.isFocused()
            || state.draft.nameField.isFocused()
            || state.draft.messageField.isFocused();
    }

    /**
     * Drops focus and any pending capture but keeps the draft, selection and search text for the
     * next opening.
     */
    void onMenuClosed() {
        state.capturingBinding = false;
        state.searchField.setFocused(false);
        state.draft.nameField.setFocused(false);
        state.draft.messageField.setFocused(false);
        bindingCaptureArmed = false;
    }

    private void renderListPane(Renderer2D renderer, FontObject font, LayoutSnapshot layout, double mouseX, double mouseY) {
        renderer.rect(layout.listPane.x, layout.listPane.y, layout.listPane.width, layout.listPane.height, SECTION_RADIUS, SURFACE);
        renderer.rectOutline(layout.listPane.x, layout.listPane.y, layout.listPane.width, layout.listPane.height, SECTION_RADIUS, SECTION_OUTLINE, 1.0f);
        renderer.text(FontRegistry.INTER_SEMIBOLD, layout.listPane.x + 20.0f, layout.listPane.y + 30.0f, SECTION_TITLE_SIZE, "Macro List", TEXT_PRIMARY);

        // Passes null as the error, so the search field never shows an error line.
        renderTextField(renderer, font, state.searchField, layout.searchField, "Search", null, searchFieldVisual, layout.searchField.contains(mouseX, mouseY));

        renderActionButton(renderer, font, layout.newButton, "New Macro", true, false, buttonState("new"), layout.newButton.contains(mouseX, mouseY));

        // Clips to the viewport so rows scrolled partly out of view are cut at its rounded edges.
        renderer.pushRoundedClipRect(layout.listViewport.x, layout.listViewport.y, layout.listViewport.width, layout.listViewport.height, 16.0f, 16.0f, 16.0f, 16.0f);
        try {
            // The empty hint shows only when nothing is listed and no rows are fading out.
            if (this.filteredMacros.isEmpty() && this.pendingDeletions.isEmpty()) {
                renderer.text(FontRegistry.INTER_SEMIBOLD, layout.listViewport.x + 18.0f, layout.listViewport.y + 38.0f, SECTION_TITLE_SIZE, "No macros yet", TEXT_SECONDARY);
                renderer.text(font, layout.listViewport.x + 18.0f, layout.listViewport.y + 62.0f, BODY_TEXT_SIZE, "Create one on the right or clear the search.", TEXT_MUTED);
            } else {
                // Clamped every frame because the list can shrink from a search or delete, leaving
                // the old scroll past the new maximum.
                state.listScroll = clamp(state.listScroll, 0.0f, computeMaxListScroll(layout, this.filteredMacros.size()));
                // Rows start 2 pixels inside the viewport, shifted up by the scroll amount;
                // findRowHit and findRowBounds use the same formula.
                float rowY = layout.listViewport.y + 2.0f - state.listScroll;
                for (MacroDefinition macro : this.filteredMacros) {
                    Rect rowBounds = new Rect(layout.listViewport.x + 2.0f, rowY, layout.listViewport.width - 4.0f, LIST_ROW_HEIGHT);
                    // Rows wholly above or below the viewport are not drawn, but rowY still
                    // advances so later rows keep their positions.
                    if (rowBounds.bottom() < layout.listViewport.y || rowBounds.y > layout.listViewport.bottom()) {
                        rowY += LIST_SCROLL_STEP;
                        continue;
                    }

                    renderMacroRow(renderer, font, rowBounds, macro, mouseX, mouseY);
                    rowY += LIST_SCROLL_STEP;
                }
            }

            // Fading rows draw after the live rows, inside the same clip, so they appear on top at
            // their old slots.
            renderPendingDeletions(renderer, font, layout);
        } finally {
            renderer.popClipRect();
        }

    }

    private void renderEditorPane(Renderer2D renderer, FontObject font, LayoutSnapshot layout, double mouseX, double mouseY) {
        renderer.rect(layout.editorPane.x, layout.editorPane.y, layout.editorPane.width, layout.editorPane.height, SECTION_RADIUS, SURFACE);
        renderer.rectOutline(layout.editorPane.x, layout.editorPane.y, layout.editorPane.width, layout.editorPane.height, SECTION_RADIUS, SECTION_OUTLINE, 1.0f);
        // A non-null editingId means the draft came from a stored macro; this switches the title
        // and the button labels.
        boolean editing = state.draft.editingId != null;
        renderer.text(FontRegistry.INTER_SEMIBOLD, layout.editorPane.x + 24.0f, layout.editorPane.y + 30.0f, SECTION_TITLE_SIZE, editing ? "Edit Macro" : "Create Macro", TEXT_PRIMARY);

        renderTextField(renderer, font, state.draft.nameField, layout.nameField, "Name", state.draft.nameValidationError(), nameFieldVisual, layout.nameField.contains(mouseX, mouseY));
        renderTextField(renderer, font, state.draft.messageField, layout.messageField, "Text / Command", state.draft.messageValidationError(), messageFieldVisual, layout.messageField.contains(mouseX, mouseY));

        renderBindingField(renderer, font, layout.bindingButton, state.capturingBinding, state.draft.bindingLabel(), state.draft.bindingValidationError(), bindingFieldVisual, layout.bindingButton.contains(mouseX, mouseY));

        // Empty once 4.5 seconds have passed since setMessage, so the status line clears without
        // any extra state change.
        String statusMessage = state.resolveStatusMessage();
        if (!statusMessage.isBlank()) {
            renderer.text(font, layout.editorPane.x + 24.0f, layout.statusMessageY, BODY_TEXT_SIZE, statusMessage, state.lastMessageError ? TEXT_PRIMARY : NOTICE_TEXT);
        }

        // Save is drawn as enabled only when the whole draft validates, tying its look to
        // validationError.
        renderActionButton(renderer, font, layout.saveButton, editing ? "Save" : "Create", state.draft.validationError() == null, true, buttonState("save"), layout.saveButton.contains(mouseX, mouseY));
        renderActionButton(renderer, font, layout.cancelButton, editing ? "Reset" : "Clear", true, false, buttonState("cancel"), layout.cancelButton.contains(mouseX, mouseY));
    }

    private void renderMacroRow(Renderer2D renderer, FontObject font, Rect rowBounds, MacroDefinition macro, double mouseX, double mouseY) {
        // Visual state is looked up by macro id, so animations carry over when filtering or
        // scrolling moves the row.
        boolean selected = macro.getId().equals(state.selectedMacroId);
        boolean rowHovered = rowBounds.contains(mouseX, mouseY);
        RowVisualState visualState = rowVisualState(macro.getId());
        visualState.hovered.setTarget(rowHovered ? 1.0f : 0.0f);
        visualState.selected.setTarget(selected ? 1.0f : 0.0f);

        float hover = visualState.hovered.getValue();
        float selection = visualState.selected.getValue();
        // Blends in two steps: hover mixes the alt and hover surfaces, then selection mixes that
        // result toward the active surface, so selection outweighs hover.
        int fill = Color.lerp(Color.lerp(SURFACE_ALT, SURFACE_HOVER, hover), GlassTheme.SURFACE_ACTIVE, selection);
        renderer.rect(rowBounds.x, rowBounds.y, rowBounds.width, rowBounds.height, 16.0f, fill);
        renderer.rectOutline(rowBounds.x, rowBounds.y, rowBounds.width, rowBounds.height, 16.0f, Color.lerp(OUTLINE, GlassTheme.OUTLINE_ACTIVE, Math.min(1.0f, 0.45f * hover + selection)), 1.0f);

        // Buttons sit at fixed offsets from the row's right edge: toggle spans right−188 to
        // right−132, edit right−124 to right−68, delete right−60 to right−10, with 8-pixel gaps.
        // findRowHit repeats these numbers, so change both together.
        Rect toggleButton = new Rect(rowBounds.right() - 188.0f, rowBounds.y + 18.0f, 56.0f, 38.0f);
        Rect editButton = new Rect(rowBounds.right() - 124.0f, rowBounds.y + 18.0f, 56.0f, 38.0f);
        Rect deleteButton = new Rect(rowBounds.right() - 60.0f, rowBounds.y + 18.0f, 50.0f, 38.0f);

        // Text may run up to 16 pixels short of the toggle button, but never below 80. Example: a
        // 300-wide row has its toggle at +112, giving 112 − 16 − 16 = 80.
        float textMaxWidth = Math.max(80.0f, (toggleButton.x - (rowBounds.x + 16.0f)) - 16.0f);
        String title = fitText(renderer, FontRegistry.INTER_SEMIBOLD, macro.getName(), 19.0f, textMaxWidth);
        // Title brightness starts at 0.45 and rises with selection (0.55) and hover (0.25), capped
        // at 1.
        renderer.text(FontRegistry.INTER_SEMIBOLD, rowBounds.x + 16.0f, rowBounds.y + 34.0f, 19.0f, title, Color.lerp(TEXT_SECONDARY, TEXT_PRIMARY, Math.min(1.0f, 0.45f + 0.55f * selection + 0.25f * hover)));

        String preview = fitText(renderer, font, macro.getMessageText(), 15.0f, textMaxWidth);
        renderer.text(font, rowBounds.x + 16.0f, rowBounds.y + 54.0f, 15.0f, preview, Color.lerp(TEXT_MUTED, TEXT_SECONDARY, Math.min(1.0f, 0.35f + 0.45f * selection + 0.25f * hover)));

        // The toggle's label and accent fill follow the macro's enabled flag; Del uses
        // DELETE_ACCENT instead of ACCENT.
        renderMiniButton(renderer, font, toggleButton, macro.isEnabled() ? "ON" : "OFF", macro.isEnabled(), toggleButton.hoverBounds().contains(mouseX, mouseY), buttonState("toggle:" + macro.getId()));
        renderMiniButton(renderer, font, editButton, "Edit", false, editButton.hoverBounds().contains(mouseX, mouseY), buttonState("edit:" + macro.getId()));
        renderMiniButton(renderer, font, deleteButton, "Del", false, deleteButton.hoverBounds().contains(mouseX, mouseY), DELETE_ACCENT, buttonState("delete:" + macro.getId()));
    }

    private void renderTextField(
        Renderer2D renderer,
        FontObject font,
        TextInputState field,
        Rect bounds,
        String label,
        String error,
        ButtonVisualState visualState,
        boolean hovered
    ) {
        // Hover and focus set only targets; getValue returns the eased value, so the colour change
        // plays out over several frames.
        visualState.hovered.setTarget(hovered ? 1.0f : 0.0f);
        visualState.active.setTarget(field.isFocused() ? 1.0f : 0.0f);

        float hover = visualState.hovered.getValue();
        float active = visualState.active.getValue();

        renderer.text(FontRegistry.INTER_SEMIBOLD, bounds.x, bounds.y - 5.0f, FIELD_LABEL_SIZE, label, Color.lerp(TEXT_MUTED, TEXT_SECONDARY, Math.min(1.0f, 0.35f + 0.45f * hover + 0.45f * active)));
        if (error != null) {
            renderFieldError(renderer, font, bounds, error);
        }

        int outline = Color.lerp(OUTLINE, GlassTheme.OUTLINE_ACTIVE, Math.min(1.0f, 0.55f * hover + active));
        int fill = Color.lerp(SURFACE_ALT, SURFACE_HOVER, hover * 0.45f + active * 0.12f);
        // The box is drawn 8 pixels below bounds.y, leaving room for the label above it; the box's
        // bottom therefore sits 8 pixels below bounds.bottom().
        renderer.rect(bounds.x, bounds.y + 8.0f, bounds.width, bounds.height, INPUT_RADIUS, fill);
        renderer.rectOutline(bounds.x, bounds.y + 8.0f, bounds.width, bounds.height, INPUT_RADIUS, outline, 1.0f);

        // Clips text and caret to the box inset by 14 pixels at the sides, so a long slice cannot
        // paint over the border.
        renderer.pushRoundedClipRect(bounds.x + 14.0f, bounds.y + 17.0f, bounds.width - 28.0f, bounds.height - 18.0f, 8.0f, 8.0f, 8.0f, 8.0f);
        try {
            TextSlice slice = field.visibleSlice(renderer, FontRegistry.INTER_MEDIUM, FIELD_TEXT_SIZE, bounds.width - 30.0f);
            // The placeholder shows only when the field is empty and unfocused; a focused empty
            // field shows the caret instead.
            String display = slice.text.isEmpty() && !field.isFocused() ? field.placeholder : slice.text;
            int textColor = slice.text.isEmpty() && !field.isFocused() ? TEXT_MUTED : TEXT_PRIMARY;
            renderer.text(font, bounds.x + 16.0f, bounds.y + 40.0f, FIELD_TEXT_SIZE, display, textColor);

            if (field.isFocused() && shouldShowCaret()) {
                // The caret sits after the measured width of the text before the cursor within the
                // visible slice, not the whole text, so it follows horizontal scrolling.
                float caretX = bounds.x + 16.0f + renderer.measureText(font, slice.beforeCursor, FIELD_TEXT_SIZE).width;
                renderer.rect(caretX, bounds.y + 21.0f, 1.2f, bounds.height - 22.0f, TEXT_PRIMARY);
            }
        } finally {
            renderer.popClipRect();
        }

    }

    // A field's validation error, right-aligned on its label line.
    private void renderFieldError(Renderer2D renderer, FontObject font, Rect bounds, String error) {
        // The error may take up to 70% of the field width before it is shortened with an ellipsis.
        String errorText = fitText(renderer, font, error, SUPPORT_TEXT_SIZE, bounds.width * 0.7f);
        float errorWidth = renderer.measureText(font, errorText, SUPPORT_TEXT_SIZE).width;
        renderer.text(font, bounds.right() - errorWidth, bounds.y - 5.0f, SUPPORT_TEXT_SIZE, errorText, NOTICE_TEXT);
    }

    private void renderBindingField(
        Renderer2D renderer,
        FontObject font,
        Rect bounds,
        boolean capturing,
        String bindingLabel,
        String error,
        ButtonVisualState visualState,
        boolean hovered
    ) {
        visualState.hovered.setTarget(hovered ? 1.0f : 0.0f);
        visualState.active.setTarget(capturing ? 1.0f : 0.0f);

        float hover = visualState.hovered.getValue();
        float active = visualState.active.getValue();

        renderer.text(FontRegistry.INTER_SEMIBOLD, bounds.x, bounds.y - 5.0f, FIELD_LABEL_SIZE, "Bind", Color.lerp(TEXT_MUTED, TEXT_SECONDARY, Math.min(1.0f, 0.35f + 0.45f * hover + 0.45f * active)));
        // The error line is hidden during capture, so a stale conflict message does not appear
        // beside the prompt.
        if (error != null && !capturing) {
            renderFieldError(renderer, font, bounds, error);
        }

        int outline = Color.lerp(OUTLINE, GlassTheme.OUTLINE_ACTIVE, Math.min(1.0f, 0.55f * hover + active));
        int fill = Color.lerp(SURFACE_ALT, SURFACE_HOVER, hover * 0.45f + active * 0.12f);
        renderer.rect(bounds.x, bounds.y + 8.0f, bounds.width, bounds.height, INPUT_RADIUS, fill);
        renderer.rectOutline(bounds.x, bounds.y + 8.0f, bounds.width, bounds.height, INPUT_RADIUS, outline, 1.0f);

        // While capturing, the prompt replaces the current binding name; both are shortened to fit
        // the 32-pixel inset.
        String display = capturing ? "Press any key or mouse button..." : bindingLabel;
        display = fitText(renderer, font, display, FIELD_TEXT_SIZE, bounds.width - 32.0f);
        renderer.text(font, bounds.x + 16.0f, bounds.y + 40.0f, FIELD_TEXT_SIZE, display, Color.lerp(TEXT_SECONDARY, TEXT_PRIMARY, active));

    }

    private void renderActionButton(Renderer2D renderer, FontObject font, Rect bounds, String label, boolean enabled, boolean primary, ButtonVisualState visualState, boolean hovered) {
        visualState.hovered.setTarget(hovered ? 1.0f : 0.0f);
        visualState.active.setTarget(enabled ? 1.0f : 0.0f);

        float hover = visualState.hovered.getValue();
        float active = visualState.active.getValue();
        // For primary buttons the active value (the enabled state) pulls the fill toward the
        // active surface. Secondary buttons react only to hover, at 85% strength.
        int baseFill = enabled ? SURFACE_ALT : SURFACE;
        int targetFill = primary ? GlassTheme.SURFACE_ACTIVE : SURFACE_HOVER;
        int fill = Color.lerp(baseFill, targetFill, Math.max(primary ? active : 0.0f, hover * 0.85f));
        int baseText = enabled ? TEXT_SECONDARY : TEXT_MUTED;
        int text = Color.lerp(baseText, TEXT_PRIMARY, Math.max(primary ? active : 0.0f, hover * 0.85f));
        renderer.rect(bounds.x, bounds.y, bounds.width, bounds.height, 15.0f, fill);
        renderer.rectOutline(bounds.x, bounds.y, bounds.width, bounds.height, 15.0f, Color.lerp(OUTLINE, GlassTheme.OUTLINE_HOVER, Math.max(active, hover)), 1.0f);
        float textWidth = renderer.measureText(FontRegistry.INTER_SEMIBOLD, label, BUTTON_TEXT_SIZE).width;
        // Label is centred horizontally, with its baseline at a fixed 29 pixels from the top for
        // the 48-pixel buttons.
        renderer.text(FontRegistry.INTER_SEMIBOLD, bounds.x + bounds.width * 0.5f - textWidth * 0.5f, bounds.y + 29.0f, BUTTON_TEXT_SIZE, label, text);

    }

    /**
     * Uses the default ACCENT as the active fill.
     */
    private void renderMiniButton(Renderer2D renderer, FontObject font, Rect bounds, String label, boolean active, boolean hovered, ButtonVisualState visualState) {
        renderMiniButton(renderer, font, bounds, label, active, hovered, ACCENT, visualState);
    }

    private void renderMiniButton(Renderer2D renderer, FontObject font, Rect bounds, String label, boolean active, boolean hovered, int accent, ButtonVisualState visualState) {
        visualState.hovered.setTarget(hovered ? 1.0f : 0.0f);
        visualState.active.setTarget(active ? 1.0f : 0.0f);

        float hover = visualState.hovered.getValue();
        float activeMix = visualState.active.getValue();
        int inactiveFill = Color.lerp(SURFACE_ALT, SURFACE_HOVER, hover);
        // An active button's fill starts at the accent and blends a quarter of the way toward the
        // active surface at full hover.
        int activeFill = Color.lerp(accent, GlassTheme.SURFACE_ACTIVE, hover * 0.25F);
        int fill = Color.lerp(inactiveFill, activeFill, activeMix);
        int inactiveText = Color.lerp(TEXT_SECONDARY, TEXT_PRIMARY, hover * 0.55f);
        int text = Color.lerp(inactiveText, TEXT_PRIMARY, activeMix);
        renderer.rect(bounds.x, bounds.y, bounds.width, bounds.height, 12.0f, fill);
        renderer.rectOutline(bounds.x, bounds.y, bounds.width, bounds.height, 12.0f, Color.lerp(OUTLINE, GlassTheme.OUTLINE_HOVER, Math.max(hover, activeMix)), 1.0f);
        float textWidth = renderer.measureText(font, label, MINI_BUTTON_TEXT_SIZE).width;
        renderer.text(font, bounds.x + bounds.width * 0.5f - textWidth * 0.5f, bounds.y + 26.0f, MINI_BUTTON_TEXT_SIZE, label, text);

    }

    private void saveDraft() {
        // Returns silently on invalid input; the field errors already say why, and no status
        // message is set.
        String error = state.draft.validationError();
        if (error != null) {
            return;
        }

        try {
            // The message is chosen before loadDraft runs, while editingId still tells whether
            // this was a create or an update.
            MacroDefinition macro = state.draft.toMacro();
            macroManager.saveMacro(macro);
            state.setMessage(state.draft.editingId == null ? "Macro created" : "Macro saved", false);
            // Reloading from the manager selects the saved macro and makes the draft match what
            // was stored.
            loadDraft(macro.getId());
        } catch (IllegalArgumentException exception) {
            state.setMessage(exception.getMessage(), true);
        }
    }

    private void loadDraft(UUID macroId) {
        MacroDefinition macro = macroManager.getMacro(macroId);
        // An id the manager no longer knows falls back to a blank draft rather than loading stale
        // values.
        if (macro == null) {
            state.beginNewDraft();
            return;
        }

        state.selectedMacroId = macro.getId();
        state.draft.load(macro);
        // Loading always ends any binding capture, on both flags.
        state.capturingBinding = false;
        this.bindingCaptureArmed = false;
    }

    private void refreshSelection() {
        if (state.selectedMacroId == null) {
            return;
        }

        // Checks the manager's live list, so a macro removed outside this view clears the
        // selection on the next frame.
        boolean exists = macroManager.getMacros().stream().anyMatch(macro -> macro.getId().equals(state.selectedMacroId));
        if (!exists) {
            state.beginNewDraft();
        }
    }

    private List<MacroDefinition> resolveFilteredMacros() {
        // Matching is a case-insensitive substring test on name, message text or the manager's
        // binding description; whitespace around the query is ignored.
        String query = state.searchField.getText().trim().toLowerCase();
        List<MacroDefinition> macros = macroManager.getMacros();
        if (query.isEmpty()) {
            // With an empty query the manager's order is kept, minus any macros still fading out.
            return macros.stream().filter(macro -> !this.pendingDeletions.containsKey(macro.getId())).toList();
        }

        List<MacroDefinition> filtered = new ArrayList<>();
        for (MacroDefinition macro : macros) {
            if (this.pendingDeletions.containsKey(macro.getId())) {
                continue;
            }
            if (macro.getName().toLowerCase().contains(query)
                || macro.getMessageText().toLowerCase().contains(query)
                || macroManager.describeBinding(macro).toLowerCase().contains(query)) {
                filtered.add(macro);
            }
        }
        // With a query, the matches are ordered by creation time, oldest first.
        filtered.sort(Comparator.comparingLong(MacroDefinition::getCreatedAtMillis));
        return filtered;
    }

    /**
     * Walks the same row positions as renderListPane and returns the first row under the point, or
     * null. Button rectangles must match renderMacroRow's offsets.
     */
    private MacroRowHit findRowHit(LayoutSnapshot layout, double mouseX, double mouseY) {
        float rowY = layout.listViewport.y + 2.0f - state.listScroll;
        for (MacroDefinition macro : this.filteredMacros) {
            Rect rowBounds = new Rect(layout.listViewport.x + 2.0f, rowY, layout.listViewport.width - 4.0f, LIST_ROW_HEIGHT);
            if (rowBounds.contains(mouseX, mouseY)) {
                Rect toggleButton = new Rect(rowBounds.right() - 188.0f, rowBounds.y + 18.0f, 56.0f, 38.0f);
                Rect editButton = new Rect(rowBounds.right() - 124.0f, rowBounds.y + 18.0f, 56.0f, 38.0f);
                Rect deleteButton = new Rect(rowBounds.right() - 60.0f, rowBounds.y + 18.0f, 50.0f, 38.0f);
                return new MacroRowHit(macro, rowBounds, toggleButton, editButton, deleteButton);
            }
            rowY += LIST_SCROLL_STEP;
        }

        return null;
    }

    /**
     * Returns null only for a null layout or id. A macro not in the current list falls back to the
     * first row slot, so the fade still has somewhere to draw.
     */
    private Rect findRowBounds(LayoutSnapshot layout, UUID macroId) {
        if (layout == null || macroId == null) {
            return null;
        }

        float rowY = layout.listViewport.y + 2.0f - state.listScroll;
        for (MacroDefinition macro : this.filteredMacros) {
            Rect rowBounds = new Rect(layout.listViewport.x + 2.0f, rowY, layout.listViewport.width - 4.0f, LIST_ROW_HEIGHT);
            if (macroId.equals(macro.getId())) {
                return rowBounds;
            }
            rowY += LIST_SCROLL_STEP;
        }

        return new Rect(layout.listViewport.x + 2.0f, layout.listViewport.y + 2.0f, layout.listViewport.width - 4.0f, LIST_ROW_HEIGHT);
    }

    private void blurAllFields() {
        state.searchField.setFocused(false);
        state.draft.nameField.setFocused(false);
        state.draft.messageField.setFocused(false);
    }

    /**
     * Order is search, name, message, wrapping around. Forward from message (2) gives (2+1)%3 = 0;
     * backward from search (0) gives (0+2)%3 = 2. With nothing focused, both directions land on
     * search.
     */
    private void cycleFocus(boolean forward) {
        List<TextInputState> fields = List.of(state.searchField, state.draft.nameField, state.draft.messageField);
        int focused = -1;
        for (int i = 0; i < fields.size(); i++) {
            if (fields.get(i).isFocused()) {
                focused = i;
                fields.get(i).setFocused(false);
                break;
            }
        }

        int next = focused < 0 ? 0 : (focused + (forward ? 1 : fields.size() - 1)) % fields.size();
        fields.get(next).setFocused(true);
        fields.get(next).moveCursorToEnd();
    }

    /**
     * Content height is rows × 80 plus gaps × 10 plus 4 of padding. Five rows give 400 + 40 + 4 =
     * 444; a 300-high viewport allows 144 of scroll, and zero or one row usually allows none.
     */
    private float computeMaxListScroll(LayoutSnapshot layout, int count) {
        float total = count * LIST_ROW_HEIGHT + Math.max(0, count - 1) * LIST_ROW_SPACING + 4.0f;
        return Math.max(0.0f, total - layout.listViewport.height);
    }

    private void queueDeletion(MacroDefinition macro, Rect rowBounds) {
        // A second delete request for the same id is ignored, so the fade is not restarted and the
        // manager is not called twice.
        PendingDeletion existing = pendingDeletions.get(macro.getId());
        if (existing != null) {
            return;
        }

        Rect targetBounds = rowBounds == null ? findRowBounds(this.layoutSnapshot, macro.getId()) : rowBounds;
        // The macro object is kept in the entry, so its row can still be drawn after the manager
        // has dropped it.
        this.pendingDeletions.put(
            macro.getId(),
            new PendingDeletion(macro, targetBounds, createAnimator(UI_SELECT_SPRING, 1.0f))
        );
        macroManager.deleteMacro(macro.getId());
    }

    private void renderPendingDeletions(Renderer2D renderer, FontObject font, LayoutSnapshot layout) {
        if (pendingDeletions.isEmpty()) {
            return;
        }

        List<UUID> completed = new ArrayList<>();
        for (PendingDeletion deletion : this.pendingDeletions.values()) {
            // Setting the target every frame is harmless; the first call starts the fade from 1
            // toward 0.
            deletion.progress.setTarget(0.0f);
            float progress = deletion.progress.getValue();
            // An entry is finished only once the value is near zero and the spring has settled, so
            // a spring swinging past zero is not cut short.
            if (progress <= 0.001f && deletion.progress.isSettled()) {
                completed.add(deletion.macro.getId());
                continue;
            }

            renderer.pushAlpha(progress);
            // As progress falls the row slides right and up: at progress 0.5 it is moved 11 pixels
            // right and 4 up, at full alpha × 0.5.
            renderer.pushTranslation((1.0f - progress) * 22.0f, (1.0f - progress) * -8.0f);
            try {
                // Far-off mouse coordinates keep fading rows from showing hover states.
                renderMacroRow(renderer, font, deletion.rowBounds, deletion.macro, -10000.0, -10000.0);
            } finally {
                // Pops in the reverse order of the pushes, and the finally block keeps the
                // renderer's stacks balanced if drawing throws.
                renderer.popTransform();
                renderer.popAlpha();
            }
        }

        // Finished ids are removed after the loop, because removing from a HashMap while iterating
        // its values would throw ConcurrentModificationException.
        for (UUID id : completed) {
            pendingDeletions.remove(id);
            clearMacroVisualState(id);
        }
    }

    /**
     * Keys must match those built in renderMacroRow, otherwise animators for deleted macros would
     * stay in the maps.
     */
    private void clearMacroVisualState(UUID id) {
        rowVisualStates.remove(id);
        buttonVisualStates.remove("toggle:" + id);
        buttonVisualStates.remove("edit:" + id);
        buttonVisualStates.remove("delete:" + id);
    }

    private ButtonVisualState buttonState(String key) {
        return buttonVisualStates.computeIfAbsent(key, ignored -> new ButtonVisualState());
    }

    private RowVisualState rowVisualState(UUID id) {
        return rowVisualStates.computeIfAbsent(id, ignored -> new RowVisualState());
    }

    private boolean shouldShowCaret() {
        // Blinks in 530 ms phases: the caret shows when floor(t / 530) is even, e.g. t = 1000
        // gives 1 and hides it, t = 1100 gives 2 and shows it.
        return (this.lastFrameTimeMillis / 530L) % 2L == 0L;
    }

    /**
     * Lays the panes out from the frame. For a 1000×600 frame at the origin: the list pane is x
     * 18, y 86, 400 wide and 496 high; the editor is x 436 and 546 wide.
     */
    private LayoutSnapshot buildLayout(BoundingFrame frame) {
        float outerWidth = frame.width;
        float outerHeight = frame.height;
        float outerX = frame.x;
        float outerY = frame.y;

        Rect outer = new Rect(outerX, outerY, outerWidth, outerHeight);

        float contentTop = outerY + HEADER_HEIGHT + 18.0f;
        // The list pane takes 40% of the width; its height leaves an 18-pixel margin above and
        // below the content area under the header.
        Rect listPane = new Rect(outerX + 18.0f, contentTop, outerWidth * 0.40f, outerHeight - HEADER_HEIGHT - 36.0f);
        Rect editorPane = new Rect(listPane.right() + 18.0f, listPane.y, outer.right() - listPane.right() - 36.0f, listPane.height);

        Rect searchField = new Rect(listPane.x + 18.0f, listPane.y + 60.0f, listPane.width - 36.0f, 52.0f);
        Rect newButton = new Rect(listPane.x + 18.0f, searchField.bottom() + 18.0f, 146.0f, 48.0f);
        // The viewport starts 18 below the New button and ends 12 above the pane's bottom; in the
        // 1000×600 example it spans y 282 to 570 (288 high).
        Rect listViewport = new Rect(listPane.x + 12.0f, newButton.bottom() + 18.0f, listPane.width - 24.0f, listPane.bottom() - newButton.bottom() - 30.0f);

        float contentX = editorPane.x + 24.0f;
        float contentWidth = editorPane.width - 48.0f;
        Rect nameField = new Rect(contentX, editorPane.y + 60.0f, contentWidth, 52.0f);
        // Fields are stacked 50 apart, which leaves room for the label above each one and the
        // 8-pixel box offset. In the example the name field is at y 146, the message field at 248
        // and the bind field at 350, with the status line at 442.
        Rect messageField = new Rect(contentX, nameField.bottom() + 50.0f, contentWidth, 52.0f);
        Rect bindingButton = new Rect(contentX, messageField.bottom() + 50.0f, contentWidth, 52.0f);
        float statusMessageY = bindingButton.bottom() + 40.0f;

        // Save spans right−250 to right−132 and Cancel spans right−124 to right−24, both 68 above
        // the editor's bottom.
        Rect saveButton = new Rect(editorPane.right() - 250.0f, editorPane.bottom() - 68.0f, 118.0f, 48.0f);
        Rect cancelButton = new Rect(editorPane.right() - 124.0f, editorPane.bottom() - 68.0f, 100.0f, 48.0f);

        return new LayoutSnapshot(
            outer,
            listPane,
            editorPane,
            searchField,
            newButton,
            listViewport,
            nameField,
            messageField,
            bindingButton,
            statusMessageY,
            saveButton,
            cancelButton
        );
    }

    /**
     * Assumes min ≤ max; computeMaxListScroll never returns below zero, so list clamps meet this.
     */
    private static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Returns the whole text when it fits; otherwise the longest prefix plus "..." that fits, or
     * "..." alone if even that is too wide. Null or empty input gives "". The search drops one
     * character per pass and measures each candidate, so its cost grows with text length.
     */
    private String fitText(Renderer2D renderer, FontObject font, String text, float size, float maxWidth) {
        if (text == null || text.isEmpty()) {
            return "";
        }
        if (renderer.measureText(font, text, size).width <= maxWidth) {
            return text;
        }

        String ellipsis = "...";
        float ellipsisWidth = renderer.measureText(font, ellipsis, size).width;
        if (ellipsisWidth >= maxWidth) {
            return ellipsis;
        }

        // Cuts by UTF-16 units, from the longest prefix down to one character.
        for (int length = text.length(); length > 0; length--) {
            String candidate = text.substring(0, length) + ellipsis;
            if (renderer.measureText(font, candidate, size).width <= maxWidth) {
                return candidate;
            }
        }

        return ellipsis;
    }

    /** Rectangular layout snapshot reused for one frame. */
    @Environment(EnvType.CLIENT)
    private record LayoutSnapshot(
        Rect outer,
        Rect listPane,
        Rect editorPane,
        Rect searchField,
        Rect newButton,
        Rect listViewport,
        Rect nameField,
        Rect messageField,
        Rect bindingButton,
        float statusMessageY,
        Rect saveButton,
        Rect cancelButton
    ) {}

    /** Immutable rectangle helper for hit testing and layout. */
    @Environment(EnvType.CLIENT)
    private record Rect(float x, float y, float width, float height) {
        /**
         * Edges are inclusive on all four sides, so a point on a shared border matches both
         * neighbouring rectangles.
         */
        boolean contains(double px, double py) {
            return px >= x && px <= x + width && py >= y && py <= y + height;
        }

        float right() {
            return x + width;
        }

        float bottom() {
            return y + height;
        }

        /**
         * Shrinks by 2 pixels on each side without going below zero size; a 56×38 button tests as
         * 52×34 from (x+2, y+2).
         */
        Rect hoverBounds() {
            return new Rect(
                x + 2.0f,
                y + 2.0f,
                Math.max(0.0f, width - 4.0f),
                Math.max(0.0f, height - 4.0f)
            );
        }
    }

    /** Rendering bounds for the workspace tab. */
    @Environment(EnvType.CLIENT)
    record BoundingFrame(float x, float y, float width, float height) {
        float centerX() {
            return x + width * 0.5f;
        }
    }

    /**
     * Bundles the macro under the pointer with its row and button rectangles, so the click handler
     * tests the same geometry findRowHit built.
     */
    @Environment(EnvType.CLIENT)
    private record MacroRowHit(MacroDefinition macro, Rect rowBounds, Rect toggleButton, Rect editButton, Rect deleteButton) {}

    /**
     * Per-view UI state that lasts across frames and is shared by all rendering and input paths.
     */
    @Environment(EnvType.CLIENT)
    private static final class ScopeViewState {
        /**
         * Search text is limited to 72 characters.
         */
        private final TextInputState searchField = new TextInputState("Search by name, text or bind", 72);
        private final MacroDraft draft = new MacroDraft();
        private UUID selectedMacroId;
        private float listScroll = 0.0f;
        private boolean capturingBinding = false;
        private String lastMessage = "";
        private boolean lastMessageError = false;
        private long lastMessageTimeMillis = 0L;

        /**
         * Clears the selection and any capture flag and empties the draft; callers set the status
         * message separately.
         */
        private void beginNewDraft() {
            this.selectedMacroId = null;
            this.capturingBinding = false;
            this.draft.reset();
        }

        private void setMessage(String message, boolean error) {
            // A null message is stored as "", which resolveStatusMessage treats as nothing to
            // show.
            this.lastMessage = message == null ? "" : message;
            this.lastMessageError = error;
            this.lastMessageTimeMillis = System.currentTimeMillis();
        }

        private String resolveStatusMessage() {
            if (lastMessage.isBlank()) {
                return "";
            }
            // Messages expire 4500 ms after setMessage; lastMessageError only picks the text
            // colour.
            if (System.currentTimeMillis() - lastMessageTimeMillis > 4500L) {
                return "";
            }
            return lastMessage;
        }
    }

    /**
     * Hover and active animators for one button or text field; they start at 0.
     */
    @Environment(EnvType.CLIENT)
    private static final class ButtonVisualState {
        private final SpringFloatAnimator hovered = createAnimator(UI_HOVER_SPRING);
        private final SpringFloatAnimator active = createAnimator(UI_SELECT_SPRING);
    }

    /**
     * Hover and selection animators for one macro row; they start at 0.
     */
    @Environment(EnvType.CLIENT)
    private static final class RowVisualState {
        private final SpringFloatAnimator hovered = createAnimator(UI_HOVER_SPRING);
        private final SpringFloatAnimator selected = createAnimator(UI_SELECT_SPRING);
    }

    /**
     * Holds a fading row's macro, its fixed screen slot taken at delete time, and its visibility
     * animator.
     */
    @Environment(EnvType.CLIENT)
    private record PendingDeletion(MacroDefinition macro, Rect rowBounds, SpringFloatAnimator progress) {}

    private static SpringFloatAnimator createAnimator(SpringConfig config) {
        return createAnimator(config, 0.0f);
    }

    /**
     * Every animator is clamped to 0..1, with output passed through a smooth-step curve. The two
     * 0.0005 values are handed to the animator unchanged.
     */
    private static SpringFloatAnimator createAnimator(SpringConfig config, float initialValue) {
        SpringFloatAnimator animator = new SpringFloatAnimator(
            AnimationSystem.getInstance(),
            config,
            initialValue,
            0.0f,
            1.0f,
            0.0005f,
            0.0005f
        );
        animator.setOutputTransform(Easings.SMOOTH_STEP);
        return animator;
    }

    /**
     * Editable copy of a macro. keyCode −1 means unbound; a null editingId means the draft will
     * create a new macro.
     */
    @Environment(EnvType.CLIENT)
    private static final class MacroDraft {
        private UUID editingId;
        /**
         * Kept on load, so an edited macro keeps its original creation time and its place in
         * time-sorted search results.
         */
        private long createdAtMillis = System.currentTimeMillis();
        private boolean mouseButton;
        private int keyCode = -1;
        private MacroModifier modifier = MacroModifier.NONE;
        private final TextInputState nameField = new TextInputState("Home Macro", 48);
        private final TextInputState messageField = new TextInputState("/home base", 256);

        void reset() {
            this.editingId = null;
            this.createdAtMillis = System.currentTimeMillis();
            this.mouseButton = false;
            this.keyCode = -1;
            this.modifier = MacroModifier.NONE;
            this.nameField.setText("");
            this.messageField.setText("");
        }

        void load(MacroDefinition macro) {
            this.editingId = macro.getId();
            // Copies every stored field so that saving an unchanged draft writes the same values
            // back.
            this.createdAtMillis = macro.getCreatedAtMillis();
            this.mouseButton = macro.isMouseButton();
            this.keyCode = macro.getKeyCode();
            this.modifier = macro.getModifier();
            this.nameField.setText(macro.getName());
            this.messageField.setText(macro.getMessageText());
        }

        /**
         * Any new binding drops the modifier to NONE.
         */
        void assignBinding(int keyCode, boolean mouseButton) {
            this.keyCode = keyCode;
            this.mouseButton = mouseButton;
            this.modifier = MacroModifier.NONE;
        }

        MacroDefinition toMacro() {
            // A new draft gets a random id. An existing one keeps its id and takes its enabled
            // flag from the manager, so the list's ON/OFF toggle is not overwritten.
            return new MacroDefinition(
                this.editingId == null ? UUID.randomUUID() : this.editingId,
                this.nameField.getText(),
                this.editingId != null ? MacroManager.getInstance().getMacro(this.editingId).isEnabled() : true,
                this.messageField.getText(),
                this.keyCode,
                this.mouseButton,
                this.modifier,
                this.createdAtMillis
            );
        }

        /**
         * Returns the first failing check in the order name, message, binding, or null when all
         * pass.
         */
        String validationError() {
            if (nameValidationError() != null) {
                return nameValidationError();
            }
            if (messageValidationError() != null) {
                return messageValidationError();
            }
            if (bindingValidationError() != null) {
                return bindingValidationError();
            }
            return null;
        }

        String nameValidationError() {
            // A name of only spaces counts as missing.
            return nameField.getText().trim().isEmpty() ? "Name is required." : null;
        }

        String messageValidationError() {
            return messageField.getText().trim().isEmpty() ? "Text or command is required." : null;
        }

        String bindingValidationError() {
            // Any negative keyCode counts as unbound.
            if (keyCode < 0) {
                return "Choose a key or mouse button.";
            }

            // Passes the draft's own id (null for a new draft) along with the key, device flag and
            // modifier; any reported conflict blocks saving.
            boolean conflict = MacroManager.getInstance().hasConflict(
                this.editingId,
                this.keyCode,
                this.mouseButton,
                this.modifier
            );
            return conflict ? "This key combination is already used." : null;
        }

        /**
         * Mouse and keyboard codes go through separate lookups; each result's method_27445() text
         * is shown via getString.
         */
        String bindingLabel() {
            if (keyCode < 0) {
                return "Click to bind";
            }
            if (mouseButton) {
                return class_3675.class_307.field_1672.method_1447(keyCode).method_27445().getString();
            }

            return class_3675.method_15985(new class_11908(keyCode, -1, 0)).method_27445().getString();
        }
    }

    /**
     * Single-line text buffer with a cursor measured in UTF-16 units; length is capped at
     * maxLength units.
     */
    @Environment(EnvType.CLIENT)
    private static final class TextInputState {
        private final String placeholder;
        private final int maxLength;
        private String text = "";
        private int cursor = 0;
        private boolean focused = false;

        private TextInputState(String placeholder, int maxLength) {
            // A null placeholder becomes "", and a max length below 1 is raised to 1.
            this.placeholder = placeholder == null ? "" : placeholder;
            this.maxLength = Math.max(1, maxLength);
        }

        String getText() {
            return this.text;
        }

        void setText(String value) {
            this.text = value == null ? "" : value;
            // Text longer than the cap is cut to maxLength units, and the cursor always ends at
            // the end of the text.
            if (this.text.length() > this.maxLength) {
                this.text = this.text.substring(0, this.maxLength);
            }
            this.cursor = Math.min(this.cursor, this.text.length());
            moveCursorToEnd();
        }

        void setFocused(boolean focused) {
            this.focused = focused;
        }

        boolean isFocused() {
            return this.focused;
        }

        void moveCursorToEnd() {
            this.cursor = this.text.length();
        }

        boolean handleCharTyped(int codePoint) {
            // Control characters are not consumed, so keys like Enter or Tab can be handled
            // elsewhere.
            if (Character.isISOControl(codePoint)) {
                return false;
            }

            // Supplementary code points turn into two chars here, and both count against
            // maxLength.
            String next = this.text.substring(0, this.cursor) + new String(Character.toChars(codePoint)) + this.text.substring(this.cursor);
            if (next.length() > this.maxLength) {
                // Input that would exceed the limit is swallowed: it counts as handled but changes
                // nothing.
                return true;
            }

            this.text = next;
            this.cursor += Character.charCount(codePoint);
            return true;
        }

        boolean handleKeyPressed(int key, int modifiers) {
            // The client instance is fetched once per key; the C, V and X shortcuts act only when
            // it is non-null.
            class_310 client = class_310.method_1551();
            boolean control = (modifiers & GLFW.GLFW_MOD_CONTROL) != 0;

            switch (key) {
                case GLFW.GLFW_KEY_BACKSPACE -> {
                    // Ctrl+Backspace removes back to the previous word start; plain Backspace
                    // removes one character, or a whole surrogate pair.
                    if (control) {
                        deleteToWordBoundary();
                    } else {
                        deleteBeforeCursor();
                    }
                    return true;
                }
                case GLFW.GLFW_KEY_DELETE -> {
                    deleteAtCursor();
                    return true;
                }
                case GLFW.GLFW_KEY_LEFT -> {
                    moveCursorLeft();
                    return true;
                }
                case GLFW.GLFW_KEY_RIGHT -> {
                    moveCursorRight();
                    return true;
                }
                case GLFW.GLFW_KEY_HOME -> {
                    this.cursor = 0;
                    return true;
                }
                case GLFW.GLFW_KEY_END -> {
                    this.cursor = this.text.length();
                    return true;
                }
                // Arrow-form cases do not fall through, so C, V or X without Ctrl ends the switch
                // and returns false.
                case GLFW.GLFW_KEY_C -> {
                    if (control && client != null) {
                        // Passes the field's entire text, not a selection, to
                        // client.field_1774.method_1455.
                        client.field_1774.method_1455(this.text);
                        return true;
                    }
                }
                case GLFW.GLFW_KEY_V -> {
                    if (control && client != null) {
                        // The string returned by method_1460 is inserted at the cursor through
                        // paste.
                        paste(client.field_1774.method_1460());
                        return true;
                    }
                }
                case GLFW.GLFW_KEY_X -> {
                    if (control && client != null) {
                        // Like the C case, this hands the whole text to method_1455, then empties
                        // the field and moves the cursor to 0.
                        client.field_1774.method_1455(this.text);
                        this.text = "";
                        this.cursor = 0;
                        return true;
                    }
                }
            }

            return false;
        }

        private void paste(String clipboard) {
            if (clipboard == null || clipboard.isEmpty()) {
                return;
            }

            // Line breaks become spaces, keeping the field on one line.
            String sanitized = clipboard.replace('\n', ' ').replace('\r', ' ');
            if (sanitized.isEmpty()) {
                return;
            }

            // Keeps only what fits: with maxLength 48 and 40 chars already present, a 20-char
            // paste is cut to its first 8.
            int available = this.maxLength - this.text.length();
            if (available <= 0) {
                return;
            }
            if (sanitized.length() > available) {
                sanitized = sanitized.substring(0, available);
            }

            this.text = this.text.substring(0, this.cursor) + sanitized + this.text.substring(this.cursor);
            this.cursor += sanitized.length();
        }

        private void moveCursorLeft() {
            if (this.cursor <= 0) {
                return;
            }

            this.cursor--;
            // Steps over both halves of a surrogate pair so the cursor never rests inside one code
            // point.
            if (this.cursor > 0 && Character.isLowSurrogate(this.text.charAt(this.cursor)) && Character.isHighSurrogate(this.text.charAt(this.cursor - 1))) {
                this.cursor--;
            }
        }

        private void moveCursorRight() {
            if (this.cursor >= this.text.length()) {
                return;
            }

            this.cursor++;
            if (this.cursor < this.text.length() && Character.isHighSurrogate(this.text.charAt(this.cursor - 1)) && Character.isLowSurrogate(this.text.charAt(this.cursor))) {
                this.cursor++;
            }
        }

        private void deleteBeforeCursor() {
            if (this.cursor <= 0 || this.text.isEmpty()) {
                return;
            }

            int start = this.cursor - 1;
            // If the char before the cursor is the low half of a pair, the high half is removed
            // with it.
            if (start > 0 && Character.isLowSurrogate(this.text.charAt(start)) && Character.isHighSurrogate(this.text.charAt(start - 1))) {
                start--;
            }

            this.text = this.text.substring(0, start) + this.text.substring(this.cursor);
            this.cursor = start;
        }

        private void deleteAtCursor() {
            if (this.cursor >= this.text.length() || this.text.isEmpty()) {
                return;
            }

            int end = this.cursor + 1;
            // Removes both halves when the cursor sits before a surrogate pair.
            if (this.cursor + 1 < this.text.length() && Character.isHighSurrogate(this.text.charAt(this.cursor)) && Character.isLowSurrogate(this.text.charAt(this.cursor + 1))) {
                end++;
            }

            this.text = this.text.substring(0, this.cursor) + this.text.substring(end);
        }

        /**
         * Skips whitespace left of the cursor, then the run of non-whitespace before it. With "say
         * hello  " and the cursor at the end, start stops at 4, leaving "say ".
         */
        private void deleteToWordBoundary() {
            if (this.cursor <= 0) {
                return;
            }

            int start = this.cursor;
            while (start > 0 && Character.isWhitespace(this.text.charAt(start - 1))) {
                start--;
            }
            while (start > 0 && !Character.isWhitespace(this.text.charAt(start - 1))) {
                start--;
            }

            this.text = this.text.substring(0, start) + this.text.substring(this.cursor);
            this.cursor = start;
        }

        /**
         * Picks the part of the text that fits maxWidth and ends at the anchor, which is the
         * cursor when focused and the end of the text otherwise. It then extends the part right
         * while it still fits. The returned text is what gets drawn; beforeCursor positions the
         * caret.
         */
        private TextSlice visibleSlice(Renderer2D renderer, FontObject font, float size, float maxWidth) {
            if (this.text.isEmpty()) {
                return new TextSlice("", "");
            }

            int anchor = this.focused ? this.cursor : this.text.length();
            int start = 0;
            // Drops leading characters until the anchor-ending part fits. Example: "abcdef",
            // unfocused, four chars fit: start becomes 2 and the part is "cdef".
            while (start < anchor) {
                String beforeCursor = this.text.substring(start, anchor);
                if (renderer.measureText(font, beforeCursor, size).width <= maxWidth + 0.01f) {
                    break;
                }
                start++;
            }

            // Grows past the anchor one character at a time. With the cursor at 2 in "abcdef":
            // "abcd" fits, "abcde" does not, so lastFit is 4 and the result is ("abcd", "ab").
            int end = anchor;
            int lastFit = end;
            while (end < this.text.length()) {
                end++;
                String candidate = this.text.substring(start, end);
                if (renderer.measureText(font, candidate, size).width > maxWidth + 0.01f) {
                    break;
                }
                lastFit = end;
            }

            // When nothing beyond the anchor fit, one extra character is still included if there
            // is one, so the character after the cursor stays visible.
            if (lastFit == anchor) {
                lastFit = Math.min(this.text.length(), anchor + 1);
            }

            return new TextSlice(this.text.substring(start, Math.max(anchor, lastFit)), this.text.substring(start, anchor));
        }
    }

    /**
     * Visible text and its part before the cursor, both starting at the same offset, for drawing
     * and caret placement.
     */
    @Environment(EnvType.CLIENT)
    private record TextSlice(String text, String beforeCursor) {}
}
