/*
 * Renders up to three draggable overlay boxes: four equipment stacks read from client.field_1724
 * by slot, the stack from method_6047 and the stack from method_6079, each with optional
 * durability numbers and bar. onEnable subscribes handleRender to render events and onDisable
 * removes it. Each frame handleRender updates a spring-driven fade, builds the data records, turns
 * them into layouts through DraggableManager, and queues a deferred task that calls renderOverlay
 * with the captured layouts. Layout works in scaled GUI units around one base point per box,
 * converting to and from a top-left box so the drag manager can move it. In HUD edit mode fixed
 * preview stacks fill empty slots and each box gets a bordered background.
 */
package com.vallalor.module.client;

import com.vallalor.event.Events;
import com.vallalor.event.render.RenderEvent;
import com.vallalor.module.KeyBinding;
import com.vallalor.module.ModuleCategory;
import com.vallalor.module.setting.ComboSetting;
import com.vallalor.module.setting.SliderSetting;
import com.vallalor.module.setting.SwitchSetting;
import com.vallalor.render.animation.AnimationSystem;
import com.vallalor.render.animation.SpringConfig;
import com.vallalor.render.animation.SpringFloatAnimator;
import com.vallalor.render.utils.Color;
import com.vallalor.render.utils.OverlayRenderer;
import com.vallalor.ui.draggable.DraggableManager;

import java.util.List;
import java.util.Locale;
import java.util.Objects;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1304;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_310;
import net.minecraft.class_332;
import org.lwjgl.glfw.GLFW;

/**
 * Besides its settings, the module's only state is the fade animator and the render subscription
 * handle.
 */
@Environment(EnvType.CLIENT)
public final class ArmorHudModule extends com.vallalor.module.Module {

    /**
     * Keys handed to beginUnscaledDrag, one per box, so each box is positioned on its own.
     */
    private static final String ARMOR_DRAG_ID = "module.armor_hud.armor";
    private static final String HELD_DRAG_ID = "module.armor_hud.held";
    private static final String OFFHAND_DRAG_ID = "module.armor_hud.offhand";

    /**
     * Distance of the default armor base point above the bottom of the scaled window; the held and
     * offhand defaults are derived from it.
     */
    private static final float DEFAULT_BOTTOM_MARGIN = 40.0F;
    /**
     * Horizontal shift of the default offhand box to the left of the armor base, multiplied by the
     * item scale; at scale 1.5 it is 120.
     */
    private static final float DEFAULT_OFFHAND_OFFSET = 80.0F;

    /**
     * Editor box fill and border colors; drawEditorBox multiplies their alpha by the fade value.
     */
    private static final int EDITOR_BACKGROUND = 0x80000000;
    private static final int EDITOR_BORDER = 0xFF404040;

    /**
     * Fade level at or below which the HUD counts as invisible; it is also passed twice to the
     * animator.
     */
    private static final float VISIBILITY_EPSILON = 0.001F;
    private static final SpringConfig VISIBILITY_SPRING = SpringConfig.of(3.0F, 0.88F);

    /**
     * Shown in edit mode when no armor is worn, in the same bottom-to-top order as the list built
     * by buildArmorComponentData.
     */
    private static final List<class_1799> PREVIEW_ARMOR = List.of(
            new class_1799(class_1802.field_22030),
            new class_1799(class_1802.field_22029),
            new class_1799(class_1802.field_22028),
            new class_1799(class_1802.field_22027));

    /**
     * Fallback stacks for the held and offhand boxes in edit mode.
     */
    private static final class_1799 PREVIEW_HELD = new class_1799(class_1802.field_8802);
    private static final class_1799 PREVIEW_OFFHAND = new class_1799(class_1802.field_8255);

    /**
     * Auto picks the text side from which half of the screen the box sits in, while Right and Left
     * force it (see resolveDurabilityOnRight).
     */
    private final ComboSetting durabilitySide = addSetting(new ComboSetting(
            "Durability Side",
            List.of("Auto", "Right", "Left"),
            "Auto"));

    private final SwitchSetting showDurabilityBar = addSetting(new SwitchSetting("Durability Bar", true));
    private final SwitchSetting showHeldItem = addSetting(new SwitchSetting("Show Held Item", true));
    private final SwitchSetting showOffhandItem = addSetting(new SwitchSetting("Show Offhand Item", false));
    /**
     * When on, any non-empty stack in either hand is shown; when off, only stacks passing
     * method_7963, the same check that gates durability text.
     */
    private final SwitchSetting showAllHeldItems = addSetting(new SwitchSetting("Show All Held Items", false));
    private final SwitchSetting showMaxDamage = addSetting(new SwitchSetting("Show Max Damage", false));
    private final SwitchSetting disableColors = addSetting(new SwitchSetting("Disable Colors", false));
    private final SwitchSetting showShadow = addSetting(new SwitchSetting("Text Shadow", true));
    /**
     * Also makes the measured text width zero, so boxes shrink to the icon alone.
     */
    private final SwitchSetting hideDurabilityNumbers = addSetting(new SwitchSetting("Hide Durability Numbers", false));

    /**
     * Vertical step between armor rows before scaling; scaledSpacing multiplies it by the item
     * scale.
     */
    private final SliderSetting spacing = addSetting(new SliderSetting("Spacing", 14.0D, 20.0D, 18.0D, 1.0D));
    /**
     * Multiplier for icons, text and box sizes; the label shows 1.5 as "1.5x".
     */
    private final SliderSetting scale = addSetting(
            new SliderSetting("Scale", 0.5D, 2.0D, 1.0D, 0.1D, value -> String.format(Locale.US, "%.1fx", value)));

    /**
     * Drives the fade alpha; handleRender retargets it every frame, and onEnable and onDisable
     * snap it to the end values.
     */
    private final SpringFloatAnimator visibilityAnimator = new SpringFloatAnimator(
            AnimationSystem.getInstance(),
            VISIBILITY_SPRING,
            1.0F,
            0.0F,
            1.0F,
            VISIBILITY_EPSILON,
            VISIBILITY_EPSILON);

    /**
     * Handle returned by Events.RENDER.subscribe; non-null only while subscribed.
     */
    private AutoCloseable renderSubscription;

    /**
     * No default key is bound, since GLFW_KEY_UNKNOWN is passed.
     */
    public ArmorHudModule() {
        super(
                "Armor HUD",
                "anomatweaks:icons/module/target_hud",
                "Shows armor, held item and offhand durability like a simple overlay.",
                ModuleCategory.CLIENT,
                new KeyBinding(GLFW.GLFW_KEY_UNKNOWN));
    }

    /**
     * Drops any earlier subscription first so enabling twice never registers handleRender twice,
     * and starts fully visible instead of fading in.
     */
    @Override
    protected void onEnable() {
        unsubscribe();
        visibilityAnimator.snapTo(1.0F);
        renderSubscription = Events.RENDER.subscribe(this::handleRender, 0);
    }

    /**
     * Stops render callbacks and resets the fade to hidden.
     */
    @Override
    protected void onDisable() {
        unsubscribe();
        visibilityAnimator.snapTo(0.0F);
    }

    /**
     * Per-frame entry point; it computes all layouts now but draws later through OverlayRenderer,
     * using the layouts and alpha captured in the lambda.
     */
    private void handleRender(RenderEvent event) {
        Objects.requireNonNull(event, "event");

        class_310 client = event.client();
        // Target is 1 when the HUD should show and 0 otherwise; the spring eases the value toward
        // it, so hiding fades out over several frames.
        float targetVisibility = shouldShowHud(client) ? 1.0F : 0.0F;
        visibilityAnimator.setTarget(targetVisibility);

        // Clamped so the value used as alpha stays in 0..1 whatever the animator returns.
        float visibility = clamp01(visibilityAnimator.getValue());
        // Skips the frame when client.field_1724 is null, since the build methods dereference it,
        // or when the fade has finished at zero; while still fading out it keeps rendering.
        if (client.field_1724 == null
                || (visibility <= VISIBILITY_EPSILON && targetVisibility <= 0.0F && visibilityAnimator.isSettled())) {
            return;
        }

        // In HUD edit mode preview stacks fill in and editor boxes are drawn.
        boolean previewMode = DraggableManager.getInstance().isHudEditMode();
        // Ratio used to convert between the drag manager's unscaled pixels and GUI units.
        float guiScaleX = resolveGuiScale(client);
        float currentScale = scale.getValue().floatValue();

        ArmorComponentData armorData = buildArmorComponentData(client, previewMode);
        SingleItemComponentData heldData = buildHeldComponentData(client, previewMode);
        SingleItemComponentData offhandData = buildOffhandComponentData(client, previewMode);

        // With nothing visible, no drag sessions are opened and no task is queued.
        if (!armorData.visible() && !heldData.visible() && !offhandData.visible()) {
            return;
        }

        ArmorComponentLayout armorLayout = resolveArmorLayout(client, armorData, guiScaleX, currentScale);
        SingleItemComponentLayout heldLayout = resolveSingleItemLayout(client, heldData, guiScaleX, currentScale, true);
        SingleItemComponentLayout offhandLayout = resolveSingleItemLayout(
                client,
                offhandData,
                guiScaleX,
                currentScale,
                false);

        // The task reads the captured records, plus the scale setting again at draw time.
        OverlayRenderer.addRenderTask(
                context -> renderOverlay(context, armorLayout, heldLayout, offhandLayout, previewMode, visibility));
    }

    /**
     * False when client.field_1724 is null or client.field_1690.field_1842 is set; otherwise
     * defers to HudScreenVisibility.shouldHide.
     */
    private boolean shouldShowHud(class_310 client) {
        if (client.field_1724 == null || client.field_1690.field_1842) {
            return false;
        }
        return !HudScreenVisibility.shouldHide(client);
    }

    /**
     * Builds the box at the default base, hands it to DraggableManager in unscaled pixels, and
     * rebuilds the metrics from whatever top-left the session reports, so a dragged position
     * replaces the default.
     */
    private ArmorComponentLayout resolveArmorLayout(
            class_310 client,
            ArmorComponentData data,
            float guiScale,
            float currentScale) {
        if (!data.visible()) {
            return ArmorComponentLayout.hidden();
        }

        boolean defaultOnRight = resolveDurabilityOnRight(defaultArmorBaseX(client), client);
        // Width of the widest durability text among the stacks, so the box fits the longest
        // number.
        int maxTextWidth = resolveMaxDurabilityTextWidth(client, data.stacks());
        ArmorBoxMetrics defaultMetrics = armorMetrics(
                defaultArmorBaseX(client),
                defaultArmorBaseY(client),
                currentScale,
                defaultOnRight,
                maxTextWidth);

        // Begin and end run back to back within the frame; the session is used here only to read
        // the current position and size.
        DraggableManager.DragSession dragSession = DraggableManager.getInstance().beginUnscaledDrag(
                ARMOR_DRAG_ID,
                defaultMetrics.left() * guiScale,
                defaultMetrics.top() * guiScale,
                defaultMetrics.width() * guiScale,
                defaultMetrics.height() * guiScale);

        DraggableManager.getInstance().endDrag(dragSession);

        // Converts back to GUI units; with a scale ratio of 2, a session X of 800 becomes left
        // 400.
        float left = dragSession.positionX() / guiScale;
        float top = dragSession.positionY() / guiScale;
        // The side is re-resolved from the box center, so in Auto mode dragging the box across the
        // screen middle flips the text side; on a 480-wide window a center at 100 puts text on the
        // right.
        boolean durabilityOnRight = resolveDurabilityOnRight(left + (dragSession.width() / guiScale) * 0.5F, client);
        ArmorBoxMetrics metrics = armorMetricsFromTopLeft(left, top, currentScale, durabilityOnRight, maxTextWidth);

        return new ArmorComponentLayout(true, data.stacks(), metrics, durabilityOnRight);
    }

    /**
     * Same flow as resolveArmorLayout for one stack; held selects the held defaults and drag key,
     * otherwise the offhand ones are used.
     */
    private SingleItemComponentLayout resolveSingleItemLayout(
            class_310 client,
            SingleItemComponentData data,
            float guiScale,
            float currentScale,
            boolean held) {
        if (!data.visible()) {
            return SingleItemComponentLayout.hidden();
        }

        // Measured on this stack alone; zero when numbers are hidden or the stack has no
        // durability text.
        int textWidth = resolveDurabilityTextWidth(client, data.stack());
        boolean defaultOnRight = resolveDurabilityOnRight(
                held ? defaultHeldBaseX(client) : defaultOffhandBaseX(client, currentScale),
                client);

        SingleItemBoxMetrics defaultMetrics = singleItemMetrics(
                held ? defaultHeldBaseX(client) : defaultOffhandBaseX(client, currentScale),
                held ? defaultHeldBaseY(client, currentScale) : defaultOffhandBaseY(client),
                currentScale,
                defaultOnRight,
                textWidth);

        DraggableManager.DragSession dragSession = DraggableManager.getInstance().beginUnscaledDrag(
                held ? HELD_DRAG_ID : OFFHAND_DRAG_ID,
                defaultMetrics.left() * guiScale,
                defaultMetrics.top() * guiScale,
                defaultMetrics.width() * guiScale,
                defaultMetrics.height() * guiScale);

        DraggableManager.getInstance().endDrag(dragSession);

        float left = dragSession.positionX() / guiScale;
        float top = dragSession.positionY() / guiScale;
        boolean durabilityOnRight = resolveDurabilityOnRight(left + (dragSession.width() / guiScale) * 0.5F, client);
        SingleItemBoxMetrics metrics = singleItemMetricsFromTopLeft(left, top, currentScale, durabilityOnRight, textWidth);

        return new SingleItemComponentLayout(true, data.stack(), metrics, durabilityOnRight);
    }

    /**
     * Draws each visible box in the order armor, held, offhand, with its editor background
     * underneath when previewMode was set for that frame.
     */
    private void renderOverlay(
            class_332 context,
            ArmorComponentLayout armorLayout,
            SingleItemComponentLayout heldLayout,
            SingleItemComponentLayout offhandLayout,
            boolean previewMode,
            float alpha) {
        // Fully faded frames draw nothing, not even editor boxes.
        if (alpha <= VISIBILITY_EPSILON) {
            return;
        }

        if (armorLayout.visible()) {
            if (previewMode) {
                drawEditorBox(
                        context,
                        armorLayout.metrics().left(),
                        armorLayout.metrics().top(),
                        armorLayout.metrics().width(),
                        armorLayout.metrics().height(),
                        alpha);
            }

            renderArmorComponent(context, armorLayout, alpha);
        }

        if (heldLayout.visible()) {
            if (previewMode) {
                drawEditorBox(
                        context,
                        heldLayout.metrics().left(),
                        heldLayout.metrics().top(),
                        heldLayout.metrics().width(),
                        heldLayout.metrics().height(),
                        alpha);
            }

            renderSingleItemComponent(context, heldLayout, alpha);
        }

        if (offhandLayout.visible()) {
            if (previewMode) {
                drawEditorBox(
                        context,
                        offhandLayout.metrics().left(),
                        offhandLayout.metrics().top(),
                        offhandLayout.metrics().width(),
                        offhandLayout.metrics().height(),
                        alpha);
            }

            renderSingleItemComponent(context, offhandLayout, alpha);
        }
    }

    /**
     * Rows go upward from the base point: index 0 (boots) sits at baseY and each later stack one
     * scaled step higher, so with step 18 the fourth row is at baseY - 54.
     */
    private void renderArmorComponent(class_332 context, ArmorComponentLayout layout, float alpha) {
        float itemScale = scale.getValue().floatValue();
        float step = scaledSpacing(itemScale);
        float baseX = layout.metrics().baseX();
        float baseY = layout.metrics().baseY();

        for (int i = 0; i < layout.stacks().size(); i++) {
            renderArmorPiece(context, layout.stacks().get(i), baseX, baseY - (step * i), itemScale, alpha,
                    layout.durabilityOnRight());
        }
    }

    /**
     * Draws the one stack at the box base point with the layout's text side.
     */
    private void renderSingleItemComponent(class_332 context, SingleItemComponentLayout layout, float alpha) {
        renderArmorPiece(
                context,
                layout.stack(),
                layout.metrics().baseX(),
                layout.metrics().baseY(),
                scale.getValue().floatValue(),
                alpha,
                layout.durabilityOnRight());
    }

    /**
     * Draws the icon, optional bar and optional durability text inside a pushed scale matrix, so
     * positions are computed in GUI units and then divided by itemScale into scaled space; the
     * popMatrix at the end must match the pushMatrix.
     */
    private void renderArmorPiece(
            class_332 context,
            class_1799 stack,
            float baseX,
            float baseY,
            float itemScale,
            float alpha,
            boolean durabilityOnRight) {
        // Empty slots draw nothing but keep their row, leaving a gap in the armor column.
        if (stack == null || stack.method_7960()) {
            return;
        }

        class_310 client = class_310.method_1551();

        // The icon sits 10 scaled units left of the base when text goes right and 10 right of it
        // otherwise, leaving room for the text on the chosen side.
        int iconX = Math.round(durabilityOnRight ? baseX - (10.0F * itemScale) : baseX + (10.0F * itemScale));
        int iconY = Math.round(baseY);

        context.method_51448().pushMatrix();
        context.method_51448().scale(itemScale, itemScale);

        // Inside the scaled matrix coordinates are divided by the scale; at scale 2 an icon at
        // 400,200 is drawn at 200,100.
        int scaledIconX = Math.round(iconX / itemScale);
        int scaledIconY = Math.round(iconY / itemScale);

        context.method_51427(stack, scaledIconX, scaledIconY);

        if (showDurabilityBar.getValue()) {
            context.method_51431(client.field_1772, stack, scaledIconX, scaledIconY);
        }

        if (!hideDurabilityNumbers.getValue() && stack.method_7963()) {
            // Remaining durability is method_7936 minus method_7919; for example 240 and 40 give
            // 200, shown as "200/240" when Show Max Damage is on.
            int durability = stack.method_7936() - stack.method_7919();
            int maxDamage = stack.method_7936();
            String text = showMaxDamage.getValue()
                    ? durability + "/" + maxDamage
                    : String.valueOf(durability);

            int textWidth = client.field_1772.method_1727(text);
            int textX;
            if (durabilityOnRight) {
                // Right side: the text starts 10 units right of the base point.
                textX = Math.round((baseX + 10.0F) / itemScale);
            } else {
                // Left side: the text's scaled width is subtracted so it ends near the icon, then
                // 16 scaled-space units are added back.
                textX = Math.round((baseX - textWidth * itemScale - 10.0F) / itemScale) + 16;
            }

            // Placed 5 units below the icon top in scaled space.
            int textY = scaledIconY + 5;
            // The chosen color's alpha is multiplied by the fade value.
            context.method_51433(client.field_1772, text, textX, textY,
                    Color.modulateAlpha(durabilityColor(durability, maxDamage), alpha),
                    showShadow.getValue());
        }

        context.method_51448().popMatrix();
    }

    /**
     * Reads four slots in bottom-to-top order; the list keeps empty slots so row positions stay
     * fixed.
     */
    private ArmorComponentData buildArmorComponentData(class_310 client, boolean previewMode) {
        class_1799 boots = client.field_1724.method_6118(class_1304.field_6166);
        class_1799 leggings = client.field_1724.method_6118(class_1304.field_6172);
        class_1799 chestplate = client.field_1724.method_6118(class_1304.field_6174);
        class_1799 helmet = client.field_1724.method_6118(class_1304.field_6169);

        boolean hasArmor = !boots.method_7960() || !leggings.method_7960() || !chestplate.method_7960()
                || !helmet.method_7960();
        // With no armor the box is hidden outside edit mode and replaced by the preview list in
        // it; a single worn piece is enough to show the real list, empty slots included.
        if (!hasArmor && !previewMode) {
            return new ArmorComponentData(false, List.of());
        }

        if (previewMode && !hasArmor) {
            return new ArmorComponentData(true, PREVIEW_ARMOR);
        }

        return new ArmorComponentData(true, List.of(
                boots,
                leggings,
                chestplate,
                helmet));
    }

    /**
     * Hidden when the setting is off, even in edit mode; otherwise shows the real stack if
     * renderable, else the preview stack in edit mode.
     */
    private SingleItemComponentData buildHeldComponentData(class_310 client, boolean previewMode) {
        if (!showHeldItem.getValue()) {
            return SingleItemComponentData.hidden();
        }

        class_1799 held = client.field_1724.method_6047();
        if (isRenderableHeldItem(held)) {
            return new SingleItemComponentData(true, held);
        }

        if (previewMode) {
            return new SingleItemComponentData(true, PREVIEW_HELD);
        }

        return SingleItemComponentData.hidden();
    }

    /**
     * Mirrors buildHeldComponentData for the stack from method_6079.
     */
    private SingleItemComponentData buildOffhandComponentData(class_310 client, boolean previewMode) {
        if (!showOffhandItem.getValue()) {
            return SingleItemComponentData.hidden();
        }

        class_1799 offhand = client.field_1724.method_6079();
        if (isRenderableHeldItem(offhand)) {
            return new SingleItemComponentData(true, offhand);
        }

        if (previewMode) {
            return new SingleItemComponentData(true, PREVIEW_OFFHAND);
        }

        return SingleItemComponentData.hidden();
    }

    private boolean isRenderableHeldItem(class_1799 stack) {
        if (stack == null || stack.method_7960()) {
            return false;
        }

        return showAllHeldItems.getValue() || stack.method_7963();
    }

    /**
     * Right and Left settings win. Auto puts text on the right when the anchor is at or left of
     * the scaled window's middle, so the text points toward the center; on a 480-wide window an
     * anchor at 240 gives right and 241 gives left.
     */
    private boolean resolveDurabilityOnRight(float anchorX, class_310 client) {
        String side = durabilitySide.getValue();
        if ("Right".equals(side)) {
            return true;
        }

        if ("Left".equals(side)) {
            return false;
        }

        return anchorX <= client.method_22683().method_4486() * 0.5F;
    }

    private float scaledSpacing(float itemScale) {
        return (float) spacing.getValue().doubleValue() * itemScale;
    }

    /**
     * This Auto check uses the full window width as its anchor, which is past the middle, so Auto
     * and Left give width - 60 and Right gives width - 80; a 480-wide window gives 420 or 400.
     */
    private float defaultArmorBaseX(class_310 client) {
        return client.method_22683().method_4486()
                - (resolveDurabilityOnRight(client.method_22683().method_4486(), client) ? 80.0F : 60.0F);
    }

    private float defaultArmorBaseY(class_310 client) {
        return client.method_22683().method_4502() - DEFAULT_BOTTOM_MARGIN;
    }

    private float defaultHeldBaseX(class_310 client) {
        return defaultArmorBaseX(client);
    }

    /**
     * The held default sits one scaled row below the armor base, under the boots row.
     */
    private float defaultHeldBaseY(class_310 client, float itemScale) {
        return defaultArmorBaseY(client) + scaledSpacing(itemScale);
    }

    private float defaultOffhandBaseX(class_310 client, float itemScale) {
        return defaultArmorBaseX(client) - (DEFAULT_OFFHAND_OFFSET * itemScale);
    }

    private float defaultOffhandBaseY(class_310 client) {
        return defaultArmorBaseY(client);
    }

    /**
     * The box spans from three rows plus 4 scaled units above the base to 20 scaled units below
     * it. At scale 1, spacing 18, base 420,230, text on the left and text width 18: left 404, top
     * 172, right 450, bottom 250, so width 46 and height 78.
     */
    private ArmorBoxMetrics armorMetrics(
            float baseX,
            float baseY,
            float itemScale,
            boolean durabilityOnRight,
            int textWidth) {
        float left = resolveItemLeft(baseX, itemScale, durabilityOnRight, textWidth);
        float top = baseY - (scaledSpacing(itemScale) * 3.0F) - (4.0F * itemScale);
        float right = resolveItemRight(baseX, itemScale, durabilityOnRight, textWidth);
        float bottom = baseY + (20.0F * itemScale);
        return new ArmorBoxMetrics(left, top, right - left, bottom - top, baseX, baseY);
    }

    /**
     * Inverse of armorMetrics: recovers the base point from a top-left and rebuilds the box; in
     * the example above, left 404 and top 172 give back base 420,230.
     */
    private ArmorBoxMetrics armorMetricsFromTopLeft(
            float left,
            float top,
            float itemScale,
            boolean durabilityOnRight,
            int textWidth) {
        float baseX = resolveBaseXFromLeft(left, itemScale, durabilityOnRight, textWidth);
        float baseY = top + (scaledSpacing(itemScale) * 3.0F) + (4.0F * itemScale);
        return armorMetrics(baseX, baseY, itemScale, durabilityOnRight, textWidth);
    }

    /**
     * Single-row box from 4 scaled units above the base to 20 below, so its height is 24 times the
     * scale.
     */
    private SingleItemBoxMetrics singleItemMetrics(
            float baseX,
            float baseY,
            float itemScale,
            boolean durabilityOnRight,
            int textWidth) {
        float left = resolveItemLeft(baseX, itemScale, durabilityOnRight, textWidth);
        float top = baseY - (4.0F * itemScale);
        float right = resolveItemRight(baseX, itemScale, durabilityOnRight, textWidth);
        float bottom = baseY + (20.0F * itemScale);
        return new SingleItemBoxMetrics(left, top, right - left, bottom - top, baseX, baseY);
    }

    /**
     * Inverse of singleItemMetrics for a given top-left.
     */
    private SingleItemBoxMetrics singleItemMetricsFromTopLeft(
            float left,
            float top,
            float itemScale,
            boolean durabilityOnRight,
            int textWidth) {
        float baseX = resolveBaseXFromLeft(left, itemScale, durabilityOnRight, textWidth);
        float baseY = top + (4.0F * itemScale);
        return singleItemMetrics(baseX, baseY, itemScale, durabilityOnRight, textWidth);
    }

    /**
     * The left edge is the icon's left minus padding. With text on the left it is the smaller of
     * the icon left and the text left, where the text's right edge is placed at baseX - 10 + 16 *
     * scale.
     */
    private float resolveItemLeft(float baseX, float itemScale, boolean durabilityOnRight, int textWidth) {
        float padding = 4.0F * itemScale;
        float textWidthScaled = Math.max(0, textWidth) * itemScale;

        if (durabilityOnRight) {
            float iconLeft = baseX - (10.0F * itemScale);
            return iconLeft - padding;
        }

        float iconLeft = baseX + (10.0F * itemScale);
        if (textWidthScaled <= 0.0F) {
            return iconLeft - padding;
        }

        float textRight = baseX - 10.0F + (16.0F * itemScale);
        float textLeft = textRight - textWidthScaled;
        return Math.min(iconLeft, textLeft) - padding;
    }

    /**
     * With text on the right, the edge is the larger of the icon edge and the text end at baseX +
     * 10 + text width; with text on the left, the icon's right at baseX + 26 * scale bounds it.
     */
    private float resolveItemRight(float baseX, float itemScale, boolean durabilityOnRight, int textWidth) {
        float padding = 4.0F * itemScale;
        float textWidthScaled = Math.max(0, textWidth) * itemScale;

        if (durabilityOnRight) {
            float iconRight = baseX + (6.0F * itemScale);
            float textRight = textWidthScaled <= 0.0F ? iconRight : (baseX + 10.0F + textWidthScaled);
            return Math.max(iconRight, textRight) + padding;
        }

        float iconRight = baseX + (26.0F * itemScale);
        return iconRight + padding;
    }

    /**
     * Solves resolveItemLeft for baseX, taking the icon as leftmost for right-side text or no
     * text, and otherwise taking the text as leftmost.
     */
    private float resolveBaseXFromLeft(float left, float itemScale, boolean durabilityOnRight, int textWidth) {
        float padding = 4.0F * itemScale;

        if (durabilityOnRight) {
            return left + padding + (10.0F * itemScale);
        }

        float textWidthScaled = Math.max(0, textWidth) * itemScale;
        float iconLeft = left + padding;
        if (textWidthScaled <= 0.0F) {
            return iconLeft - (10.0F * itemScale);
        }

        float textLeft = iconLeft;
        float textRight = textLeft + textWidthScaled;
        return textRight + 10.0F - (16.0F * itemScale);
    }

    /**
     * Zero for a null or empty list or a null client.field_1772; otherwise the maximum width over
     * all stacks.
     */
    private int resolveMaxDurabilityTextWidth(class_310 client, List<class_1799> stacks) {
        if (client == null || client.field_1772 == null || stacks == null || stacks.isEmpty()) {
            return 0;
        }

        int maxWidth = 0;
        for (class_1799 stack : stacks) {
            maxWidth = Math.max(maxWidth, resolveDurabilityTextWidth(client, stack));
        }

        return maxWidth;
    }

    /**
     * Builds the same string as renderArmorPiece so the measured width matches what is drawn, and
     * returns 0 whenever no text would be drawn.
     */
    private int resolveDurabilityTextWidth(class_310 client, class_1799 stack) {
        if (client == null || client.field_1772 == null || hideDurabilityNumbers.getValue() || stack == null
                || stack.method_7960()
                || !stack.method_7963()) {
            return 0;
        }

        int durability = stack.method_7936() - stack.method_7919();
        int maxDamage = stack.method_7936();
        String text = showMaxDamage.getValue() ? durability + "/" + maxDamage : String.valueOf(durability);
        return client.field_1772.method_1727(text);
    }

    /**
     * Fills the rectangle, then draws four 1-pixel borders just inside its edges, all with the
     * fade applied.
     */
    private void drawEditorBox(class_332 context, float left, float top, float width, float height, float alpha) {
        int x1 = Math.round(left);
        int y1 = Math.round(top);
        int x2 = Math.round(left + width);
        int y2 = Math.round(top + height);

        context.method_25294(x1, y1, x2, y2, Color.modulateAlpha(EDITOR_BACKGROUND, alpha));
        context.method_25294(x1, y1, x2, y1 + 1, Color.modulateAlpha(EDITOR_BORDER, alpha));
        context.method_25294(x1, y2 - 1, x2, y2, Color.modulateAlpha(EDITOR_BORDER, alpha));
        context.method_25294(x1, y1, x1 + 1, y2, Color.modulateAlpha(EDITOR_BORDER, alpha));
        context.method_25294(x2 - 1, y1, x2, y2, Color.modulateAlpha(EDITOR_BORDER, alpha));
    }

    /**
     * Checks run in order: a full stack first, then one short of full, then bands ending at 71,
     * 149 and 281, so a full stack with a small maximum never lands in a band. With max 250: 250
     * takes the full color, 249 the white case, 100 the second band, 200 the third.
     */
    private int durabilityColor(int durability, int maxDamage) {
        if (disableColors.getValue()) {
            return 0xFFFFFFFF;
        }

        if (durability >= maxDamage) {
            return 0xFF55FF55;
        }

        if (durability == maxDamage - 1) {
            return 0xFFFFFFFF;
        }

        if (durability <= 71) {
            return 0xFFFF5555;
        }

        if (durability <= 149) {
            return 0xFFFFA500;
        }

        if (durability <= 281) {
            return 0xFFFFFF55;
        }

        return 0xFFFFFFFF;
    }

    /**
     * Ratio of method_4489 to method_4486, for example 1920 / 960 = 2.0; it falls back to 1 when
     * the scaled width is not positive, so nothing divides by zero.
     */
    private float resolveGuiScale(class_310 client) {
        int scaledWidth = client.method_22683().method_4486();
        if (scaledWidth <= 0) {
            return 1.0F;
        }

        return (float) client.method_22683().method_4489() / scaledWidth;
    }

    private static float clamp01(float value) {
        if (value <= 0.0F) {
            return 0.0F;
        }

        if (value >= 1.0F) {
            return 1.0F;
        }

        return value;
    }

    /**
     * Close failures are ignored and the handle is cleared either way, so repeated calls do
     * nothing.
     */
    private void unsubscribe() {
        if (renderSubscription == null) {
            return;
        }

        try {
            renderSubscription.close();
        } catch (Exception ignored) {
        }

        renderSubscription = null;
    }

    /**
     * Per-frame input for the armor box; stacks is empty when hidden.
     */
    private record ArmorComponentData(boolean visible, List<class_1799> stacks) {
    }

    /**
     * Input for one hand box; hidden() uses class_1799.field_8037 as the stack.
     */
    private record SingleItemComponentData(boolean visible, class_1799 stack) {

        private static SingleItemComponentData hidden() {
            return new SingleItemComponentData(false, class_1799.field_8037);
        }
    }

    /**
     * Box in GUI units plus the base point that its contents are drawn from.
     */
    private record ArmorBoxMetrics(float left, float top, float width, float height, float baseX, float baseY) {
    }

    private record SingleItemBoxMetrics(float left, float top, float width, float height, float baseX, float baseY) {
    }

    /**
     * Everything renderOverlay needs for the armor box; hidden() gives zero metrics that are never
     * drawn because visible is false.
     */
    private record ArmorComponentLayout(
            boolean visible,
            List<class_1799> stacks,
            ArmorBoxMetrics metrics,
            boolean durabilityOnRight) {

        private static ArmorComponentLayout hidden() {
            return new ArmorComponentLayout(false, List.of(), new ArmorBoxMetrics(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F), true);
        }
    }

    private record SingleItemComponentLayout(
            boolean visible,
            class_1799 stack,
            SingleItemBoxMetrics metrics,
            boolean durabilityOnRight) {

        private static SingleItemComponentLayout hidden() {
            return new SingleItemComponentLayout(false, class_1799.field_8037, new SingleItemBoxMetrics(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F),
                    true);
        }
    }
}
