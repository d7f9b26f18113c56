/*
 * Draws a draggable HUD panel holding a 9-column grid of inventory stacks, which fades in and out
 * with a spring animator. onEnable subscribes handleRender to Events.RENDER. On each frame
 * handleRender updates the visibility target, builds an InventoryLayout through resolveLayout and
 * collectStacks, and queues renderOverlay with OverlayRenderer, which then draws the panel, the
 * slot backgrounds and the items. DraggableManager stores the panel position in unscaled pixels
 * under DRAG_ID, and the position is converted back to GUI units every frame. In HUD edit mode an
 * inventory with nothing renderable is swapped for a preview row, so the panel can still be
 * placed.
 */
package com.vallalor.module.client;

import com.vallalor.event.Events;
import com.vallalor.event.render.RenderEvent;
import com.vallalor.module.KeyBinding;
import com.vallalor.module.ModuleCategory;
import com.vallalor.module.setting.SliderSetting;
import com.vallalor.module.setting.SwitchSetting;
import com.vallalor.render.animation.AnimationSystem;
import com.vallalor.render.animation.SpringConfig;
import com.vallalor.render.animation.SpringFloatAnimator;
import com.vallalor.render.utils.Color;
import com.vallalor.render.utils.OverlayRenderer;
import com.vallalor.ui.draggable.DraggableManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1661;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_310;
import net.minecraft.class_332;

@Environment(EnvType.CLIENT)
public final class InventoryHudModule extends com.vallalor.module.Module {
    private static final String DRAG_ID = "module.inventory_hud";
    /**
     * Default position in GUI units; resolveLayout multiplies it by the GUI scale before handing
     * it to DraggableManager.
     */
    private static final float DEFAULT_X = 18f;
    private static final float DEFAULT_Y = 88f;
    /**
     * Each cell is 18 units wide, but drawSlot fills only the inner 16x16 and items are drawn 1
     * unit in, leaving a 1-unit border around every cell.
     */
    private static final float SLOT_SIZE = 18f;
    private static final float PANEL_PADDING = 4f;
    /**
     * Vertical spacing between rows, counted once per gap in the panel height (2 gaps with 3 rows,
     * 3 with 4).
     */
    private static final float ROW_GAP = 0f;
    /**
     * Visibility at or below this counts as fully hidden; it is also passed to the animator as its
     * settle thresholds.
     */
    private static final float VISIBILITY_EPSILON = 0.001f;

    private static final SpringConfig VISIBILITY_SPRING = SpringConfig.of(3f, 0.88f);
    private static final int PANEL_BACKGROUND = 0xA8222222;
    private static final int PANEL_BORDER = 0x704A4A4A;
    private static final int SLOT_BACKGROUND = 0x704F4F4F;
    /**
     * Nine stacks, one per column of the top preview row; collectStacks indexes this list by
     * column 0 to 8, so it must hold at least nine entries.
     */
    private static final List<class_1799> PREVIEW_ITEMS = List.of(
            new class_1799(class_1802.field_8634),
            new class_1799(class_1802.field_8463),
            new class_1799(class_1802.field_8287),
            new class_1799(class_1802.field_8288),
            new class_1799(class_1802.field_8281),
            new class_1799(class_1802.field_8367),
            new class_1799(class_1802.field_8705),
            new class_1799(class_1802.field_8255),
            new class_1799(class_1802.field_8786)
    );

    private final SwitchSetting background = addSetting(new SwitchSetting("Background", true));
    private final SwitchSetting showHotbar = addSetting(new SwitchSetting("Show Hotbar", false));
    /**
     * The label formatter shows the value with two decimals, so 1.25 appears as "1.25x".
     */
    private final SliderSetting scale = addSetting(new SliderSetting(
            "Scale",
            0.75,
            2.0,
            1.0,
            0.05,
            value -> String.format(Locale.US, "%.2fx", value)
    ));
    /**
     * Lives for the module's lifetime; onEnable and onDisable snap its value, while handleRender
     * only moves the target, which produces the fade.
     */
    private final SpringFloatAnimator visibilityAnimator = new SpringFloatAnimator(
            AnimationSystem.getInstance(),
            VISIBILITY_SPRING,
            1f,
            0f,
            1f,
            VISIBILITY_EPSILON,
            VISIBILITY_EPSILON
    );

    /**
     * Handle to the render subscription, null while unsubscribed; only unsubscribe closes and
     * clears it.
     */
    private AutoCloseable renderSubscription;

    public InventoryHudModule() {
        super(
                "Inventory HUD",
                "anomatweaks:icons/module/target_hud",
                "Shows your inventory in a simple vanilla-style HUD grid.",
                ModuleCategory.CLIENT,
                new KeyBinding(-1)
        );
    }

    /**
     * Activates inventory HUD rendering.
     */
    @Override
    protected void onEnable() {
        // Dropping any old subscription first means a repeated enable never leaves two render
        // handlers attached.
        unsubscribe();
        // Snapping to 1 shows the HUD at once on enable instead of fading it in.
        visibilityAnimator.snapTo(1f);
        renderSubscription = Events.RENDER.subscribe(this::handleRender, 0);
    }

    /**
     * Deactivates inventory HUD rendering.
     */
    @Override
    protected void onDisable() {
        unsubscribe();
        // No handleRender call follows the unsubscribe, so the animator is parked at 0 until
        // onEnable snaps it back.
        visibilityAnimator.snapTo(0f);
    }

    /**
     * Renders the inventory HUD when the player can currently see one.
     */
    private void handleRender(RenderEvent event) {
        Objects.requireNonNull(event, "event");
        class_310 client = event.client();
        // Switching this target between 0 and 1 makes the animator ease its value toward it over
        // the following frames.
        float targetVisibility = shouldShowHud(client) ? 1f : 0f;
        visibilityAnimator.setTarget(targetVisibility);
        // Clamped because the value is used directly as an alpha multiplier, which must stay
        // within 0 to 1.
        float visibility = clamp01(visibilityAnimator.getValue());
        // Work is skipped only when the HUD is faded out, aimed at zero and settled; while it
        // fades out it keeps drawing with falling alpha.
        if (visibility <= VISIBILITY_EPSILON && targetVisibility <= 0f && visibilityAnimator.isSettled()) {
            return;
        }

        boolean previewMode = DraggableManager.getInstance().isHudEditMode();
        float guiScale = resolveGuiScale(client);
        float currentScale = scale.getValue().floatValue();
        // previewMode, guiScale and currentScale are read once here and captured into the deferred
        // task, so the frame draws with consistent values.
        InventoryLayout layout = resolveLayout(client, guiScale, currentScale, previewMode);
        if (!layout.visible()) {
            return;
        }

        // Drawing is deferred to OverlayRenderer, and the lambda captures this frame's layout and
        // visibility.
        OverlayRenderer.addRenderTask(context -> renderOverlay(context, client, layout, visibility, previewMode));
    }

    /**
     * Resolves whether the HUD should be shown for the current frame.
     */
    private boolean shouldShowHud(class_310 client) {
        // The HUD is hidden when there is no client, field_1724 or field_1690, or when field_1842
        // is set; otherwise HudScreenVisibility decides.
        if (client == null || client.field_1724 == null || client.field_1690 == null || client.field_1690.field_1842) {
            return false;
        }
        return !HudScreenVisibility.shouldHide(client);
    }

    /**
     * Resolves the current overlay layout and positions the persistent draggable.
     */
    private InventoryLayout resolveLayout(class_310 client, float guiScale, float currentScale, boolean previewMode) {
        if (client == null || client.field_1724 == null) {
            return InventoryLayout.hidden();
        }

        List<class_1799> stacks = collectStacks(client.field_1724.method_31548(), previewMode);
        // An empty list only comes from a null inventory; an inventory with only empty slots still
        // yields 27 or 36 entries.
        if (stacks.isEmpty()) {
            return InventoryLayout.hidden();
        }

        // Must match the number of rows collectStacks builds, since renderOverlay derives each row
        // from the list index.
        int rows = showHotbar.getValue() ? 4 : 3;
        // Worked example at scale 1 with 3 rows: width = 8 + 162 = 170 and height = 8 + 54 = 62;
        // at scale 1.5 this becomes 255 by 93.
        float panelWidth = (PANEL_PADDING * 2f) * currentScale + (SLOT_SIZE * 9f) * currentScale;
        float panelHeight = (PANEL_PADDING * 2f) * currentScale
                + (SLOT_SIZE * rows) * currentScale
                + (ROW_GAP * Math.max(0, rows - 1)) * currentScale;

        // Runs every frame so DraggableManager always sees the current panel size; with guiScale 2
        // the default is 36,176 and the size is 340 by 124 at scale 1.
        DraggableManager.DragSession dragSession = DraggableManager.getInstance().beginUnscaledDrag(
                DRAG_ID,
                DEFAULT_X * guiScale,
                DEFAULT_Y * guiScale,
                panelWidth * guiScale,
                panelHeight * guiScale
        );
        // The session is closed right after it opens; afterwards only its position is read,
        // divided back into GUI units.
        DraggableManager.getInstance().endDrag(dragSession);

        return new InventoryLayout(
                true,
                stacks,
                dragSession.positionX() / guiScale,
                dragSession.positionY() / guiScale,
                panelWidth,
                panelHeight,
                currentScale,
                rows
        );
    }

    /**
     * Collects the visible inventory stacks for the HUD body.
     */
    private List<class_1799> collectStacks(class_1661 inventory, boolean previewMode) {
        List<class_1799> stacks = new ArrayList<>();
        if (inventory == null) {
            return stacks;
        }

        // Main grid indices row by row: row 0 reads 9 to 17, row 1 reads 18 to 26 and row 2 reads
        // 27 to 35.
        for (int row = 0; row < 3; row++) {
            int startIndex = 9 + (row * 9);
            for (int column = 0; column < 9; column++) {
                stacks.add(inventory.method_5438(startIndex + column));
            }
        }

        // Hotbar indices 0 to 8 are appended after the main grid, so they form the bottom row.
        if (showHotbar.getValue()) {
            for (int slot = 0; slot < 9; slot++) {
                stacks.add(inventory.method_5438(slot));
            }
        }

        boolean hasRenderableStack = stacks.stream()
                .anyMatch(stack -> stack != null && !stack.method_7960());
        // Outside edit mode an all-empty inventory still draws its empty slots; in edit mode the
        // first row gets the preview items and the other rows get class_1799.field_8037.
        if (!hasRenderableStack && previewMode) {
            stacks.clear();
            for (int row = 0; row < (showHotbar.getValue() ? 4 : 3); row++) {
                for (int column = 0; column < 9; column++) {
                    if (row == 0) {
                        stacks.add(PREVIEW_ITEMS.get(column).method_7972());
                    } else {
                        stacks.add(class_1799.field_8037);
                    }
                }
            }
        }

        return stacks;
    }

    /**
     * Renders the clean vanilla-style inventory HUD grid.
     */
    private void renderOverlay(class_332 context, class_310 client, InventoryLayout layout, float alpha, boolean previewMode) {
        if (alpha <= VISIBILITY_EPSILON || client == null || client.field_1772 == null) {
            return;
        }

        // Panel edges are rounded in unscaled GUI coordinates, because the background and outline
        // are drawn outside the scaled matrix.
        int left = Math.round(layout.x());
        int top = Math.round(layout.y());
        int right = Math.round(layout.x() + layout.width());
        int bottom = Math.round(layout.y() + layout.height());

        if (background.getValue()) {
            drawPanel(context, left, top, right, bottom, alpha);
        }

        // The scale is pushed here and popped in finally, so the matrix stack stays balanced even
        // if item drawing throws.
        context.method_51448().pushMatrix();
        context.method_51448().scale(layout.scale(), layout.scale());
        try {
            // Position is divided by the scale because the matrix multiplies it back; with x 18
            // and scale 1.5, 12 + 4 = 16 scaled units lands at 24 on screen, which is 18 + 4 x
            // 1.5.
            float baseX = (layout.x() / layout.scale()) + PANEL_PADDING;
            float baseY = (layout.y() / layout.scale()) + PANEL_PADDING;

            for (int index = 0; index < layout.stacks().size(); index++) {
                // Index to cell: index 30 gives row 3, column 3.
                int row = index / 9;
                int column = index % 9;
                int slotX = Math.round(baseX + (column * SLOT_SIZE));
                int slotY = Math.round(baseY + (row * SLOT_SIZE));

                drawSlot(context, slotX, slotY, alpha);

                class_1799 stack = layout.stacks().get(index);
                if (stack != null && !stack.method_7960()) {
                    // The 1-unit offset puts the item inside the 16x16 fill that drawSlot drew.
                    context.method_51427(stack, slotX + 1, slotY + 1);
                    context.method_51431(client.field_1772, stack, slotX + 1, slotY + 1);
                }
            }
        } finally {
            context.method_51448().popMatrix();
        }

        // Without a background, an outline is still drawn in edit mode so the panel bounds stay
        // visible while it is dragged.
        if (previewMode && !background.getValue()) {
            drawPanelOutline(context, left, top, right, bottom, alpha);
        }
    }

    /**
     * Draws the main HUD panel.
     */
    private void drawPanel(class_332 context, int left, int top, int right, int bottom, float alpha) {
        // Fill and border alphas are scaled by the fade value, so the panel fades together with
        // the items.
        int backgroundColor = Color.modulateAlpha(PANEL_BACKGROUND, alpha);
        context.method_25294(left, top, right, bottom, backgroundColor);
        drawPanelOutline(context, left, top, right, bottom, alpha);
    }

    /**
     * Draws the panel outline.
     */
    private void drawPanelOutline(class_332 context, int left, int top, int right, int bottom, float alpha) {
        int border = Color.modulateAlpha(PANEL_BORDER, alpha);
        // This call takes a width and height, so they are derived from the edges.
        context.method_73198(left, top, right - left, bottom - top, border);
    }

    /**
     * Draws one inventory slot background.
     */
    private void drawSlot(class_332 context, int x, int y, float alpha) {
        int fill = Color.modulateAlpha(SLOT_BACKGROUND, alpha);
        // Fill covers x+1 to x+17, an inset 16x16 square within the 18-unit cell.
        context.method_25294(x + 1, y + 1, x + 17, y + 17, fill);
    }

    /**
     * Resolves the active GUI scale factor.
     */
    private float resolveGuiScale(class_310 client) {
        // Returns the ratio of method_4489 to method_4486, for example 1920 / 960 = 2; a zero or
        // negative divisor falls back to 1.
        int scaledWidth = client.method_22683().method_4486();
        if (scaledWidth <= 0) {
            return 1f;
        }
        return (float) client.method_22683().method_4489() / scaledWidth;
    }

    /**
     * Clamps one animated float into a stable zero-to-one visibility range.
     */
    private static float clamp01(float value) {
        if (value <= 0f) {
            return 0f;
        }
        if (value >= 1f) {
            return 1f;
        }
        return value;
    }

    /**
     * Releases the render subscription.
     */
    private void unsubscribe() {
        if (renderSubscription == null) {
            return;
        }
        try {
            // Exceptions from close are ignored, and the field is cleared either way, so a failing
            // close cannot block a later subscribe.
            renderSubscription.close();
        } catch (Exception ignored) {
        }
        renderSubscription = null;
    }

    @Environment(EnvType.CLIENT)
    private record InventoryLayout(
            boolean visible,
            List<class_1799> stacks,
            float x,
            float y,
            float width,
            float height,
            float scale,
            int rows
    ) {
        /**
         * A layout with no stacks and scale 1; handleRender returns early when it sees this.
         */
        private static InventoryLayout hidden() {
            return new InventoryLayout(false, List.of(), 0f, 0f, 0f, 0f, 1f, 0);
        }
    }
}
