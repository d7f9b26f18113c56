/*
 * Draws, each frame, a card for the tracked combat target: name and health on the top line, a rank
 * line when the target is a player with a team prefix, and a bar filled by the health share.
 * onEnable starts TargetTracking and subscribes to render events; onDisable stops tracking only
 * when it really closed a subscription, so starts and stops stay paired. The card's position lives
 * in panelX and panelY and goes through a DraggableManager drag session every frame. In HUD edit
 * mode with no target, sample values fill the card so it can be placed.
 */
package com.vallalor.module.client;

import com.vallalor.event.Events;
import com.vallalor.event.render.RenderEvent;
import com.vallalor.menu.MenuManager;
import com.vallalor.module.KeyBinding;
import com.vallalor.module.ModuleCategory;
import com.vallalor.module.combat.targetesp.TargetTracking;
import com.vallalor.module.setting.ColorSetting;
import com.vallalor.module.setting.SwitchSetting;
import com.vallalor.render.core.Renderer2D;
import com.vallalor.render.text.FontObject;
import com.vallalor.render.text.FontRegistry;
import com.vallalor.render.utils.Color;
import com.vallalor.ui.Colors;
import com.vallalor.ui.draggable.DraggableManager;

import java.util.Locale;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_268;
import net.minecraft.class_310;

/**
 * A card with the current target's name, health and health bar; a player's rank (team prefix) shows in the
 * "Donate Color".
 */
@Environment(EnvType.CLIENT)
public final class TargetHUDModule extends com.vallalor.module.Module {
    private static final String DRAG_HANDLE_ID = "module.target_hud";
    private static final float PADDING = 10.0F;
    private static final float NAME_SIZE = 14.0F;
    private static final float RANK_SIZE = 12.0F;
    private static final float LINE_GAP = 4.0F;
    private static final float BAR_HEIGHT = 4.0F;
    private static final float MIN_WIDTH = 150.0F;
    private static final float RADIUS = 8.0F;
    /**
     * Passed to HudBlurSupport together with the corner radius when the background is on.
     */
    private static final float BLUR_STRENGTH = 7.0F;

    private static final int PANEL_COLOR = Color.getRGB(0x121010, 0.48D);
    private static final int BORDER_COLOR = Color.getRGB(0x5C5854, 0.70F);
    private static final int NAME_COLOR = Color.getRGB(0xF7FAFC, 0.96F);
    private static final int BAR_TRACK_COLOR = Color.getRGB(0xFFFFFF, 0.14F);

    private final ColorSetting donateColor = addSetting(new ColorSetting("Donate Color",
            ColorSetting.ColorValue.fromRgba(0xFFFFB347)));
    private final SwitchSetting background = addSetting(new SwitchSetting("Background", true));

    private AutoCloseable renderSubscription;
    /**
     * Starting position; it is overwritten from the drag session each frame, so a drag persists
     * for as long as this module object lives.
     */
    private float panelX = 18.0F;
    private float panelY = 150.0F;

    public TargetHUDModule() {
        super(
                "Target HUD",
                "anomatweaks:icons/module/target_hud",
                "Shows the name, rank and health of the player you are fighting.",
                ModuleCategory.CLIENT,
                new KeyBinding(-1)
        );
    }

    @Override
    protected void onEnable() {
        // Running onDisable first makes a repeated enable close the old subscription and stop
        // tracking before the next start.
        onDisable();
        TargetTracking.getInstance().start();
        renderSubscription = Events.RENDER.subscribe(this::handleRenderEvent, 1000);
    }

    @Override
    protected void onDisable() {
        // unsubscribe returns true only when a subscription was closed, so disabling twice calls
        // stop once.
        if (unsubscribe()) {
            TargetTracking.getInstance().stop();
        }
    }

    private void handleRenderEvent(RenderEvent event) {
        class_310 client = event.client();
        if (client.field_1724 == null || HudScreenVisibility.shouldHide(client)) {
            return;
        }
        class_1309 target = TargetTracking.getCurrentTarget();
        // A target that fails the validity check is treated as no target.
        if (!TargetTracking.isValidTarget(target, client.field_1724)) {
            target = null;
        }
        if (target == null && !DraggableManager.getInstance().isHudEditMode()) {
            return;
        }
        float hudAlpha = MenuManager.getHudVisibilityAlpha();
        // A fully faded HUD skips drawing and the drag session alike.
        if (hudAlpha <= 0.001F) {
            return;
        }

        String name = target != null ? target.method_5477().getString() : "Player";
        String rank = target != null ? resolveRank(target) : "[Donate]";
        // Health counts absorption, each part clamped at zero: 14 health plus 4 absorption shows
        // 18. The placeholder is 20 of 20.
        float health = target != null ? Math.max(0.0F, target.method_6032() + Math.max(0.0F, target.method_6067())) : 20.0F;
        // At least 1, so the bar's division never divides by zero.
        float maxHealth = target != null ? Math.max(1.0F, target.method_6063()) : 20.0F;
        // Locale.US fixes a dot, which is then swapped for a comma: 18.5 becomes "18,5 hp".
        String healthText = String.format(Locale.US, "%.1f", health).replace('.', ',') + " hp";

        Renderer2D renderer = event.renderer();
        FontObject nameFont = FontRegistry.INTER_SEMIBOLD;
        FontObject rankFont = FontRegistry.INTER_MEDIUM;
        // Measuring "Ag" gives one line height for every name, regardless of the name's own
        // letters.
        float nameHeight = renderer.measureText(nameFont, "Ag", NAME_SIZE).height;
        // The rank line's height already includes its gap; with no rank it is zero and the card
        // shrinks by that line.
        float rankHeight = rank.isEmpty() ? 0.0F : renderer.measureText(rankFont, "Ag", RANK_SIZE).height + LINE_GAP;
        // Three paddings (left, between and right) plus both texts, with at least 150: a 60-wide
        // name and 40-wide health text give 130, so the width is 150.
        float width = Math.max(MIN_WIDTH, PADDING * 3.0F + renderer.measureText(nameFont, name, NAME_SIZE).width
                + renderer.measureText(nameFont, healthText, NAME_SIZE).width);
        // Two paddings, the name line, the optional rank line, the gap above the bar and the bar
        // itself.
        float height = PADDING * 2.0F + nameHeight + rankHeight + LINE_GAP + BAR_HEIGHT;

        DraggableManager draggableManager = DraggableManager.getInstance();
        // Each beginDrag is matched by the endDrag in the finally block; the session returns the
        // position to draw at.
        DraggableManager.DragSession session = draggableManager.beginDrag(DRAG_HANDLE_ID, panelX, panelY, width, height);
        panelX = session.positionX();
        panelY = session.positionY();
        int accent = Colors.getClientPrimary();

        // Paired with popAlpha in the finally block, so the alpha stack is restored even if
        // drawing throws.
        renderer.pushAlpha(hudAlpha);
        try {
            if (background.getValue()) {
                HudBlurSupport.renderRegionBlur(renderer, event.viewportWidth(), event.viewportHeight(),
                        panelX, panelY, width, height, RADIUS, hudAlpha, BLUR_STRENGTH);
                renderer.rect(panelX, panelY, width, height, RADIUS, PANEL_COLOR);
                renderer.rectOutline(panelX, panelY, width, height, RADIUS, BORDER_COLOR, 1.0F);
            }
            // The name baseline sits 80% of the line height below the top padding.
            float baseline = panelY + PADDING + nameHeight * 0.80F;
            renderer.text(nameFont, panelX + PADDING, baseline, NAME_SIZE, name, NAME_COLOR, "l");
            // Right-aligned so the health text ends one padding from the card's right edge.
            renderer.text(nameFont, panelX + width - PADDING, baseline, NAME_SIZE, healthText, Color.getRGB(accent, 1.0D), "r");
            float y = panelY + PADDING + nameHeight + LINE_GAP;
            if (!rank.isEmpty()) {
                // The rank baseline sits 75% of the way down its line, and the line then advances
                // y to the bar.
                renderer.text(rankFont, panelX + PADDING, y + rankHeight * 0.75F, RANK_SIZE, rank, donateColor.getValue().toRgba(), "l");
                y += rankHeight;
            }
            float barWidth = width - PADDING * 2.0F;
            renderer.rect(panelX + PADDING, y, barWidth, BAR_HEIGHT, BAR_HEIGHT * 0.5F, BAR_TRACK_COLOR);
            // The fill is capped at the full width because health plus absorption can exceed max
            // health: 30 of 20 fills the bar.
            renderer.rect(panelX + PADDING, y, barWidth * Math.min(1.0F, health / maxHealth), BAR_HEIGHT,
                    BAR_HEIGHT * 0.5F, Color.getRGB(accent, 1.0D));
        } finally {
            renderer.popAlpha();
            draggableManager.endDrag(session);
        }
    }

    /** A player's team prefix, the rank servers give; empty for anything else. */
    private static String resolveRank(class_1309 target) {
        class_268 team = target instanceof class_1657 ? target.method_5781() : null;
        // Non-players and players without a team give an empty rank, which hides the rank line;
        // the prefix is trimmed.
        return team == null ? "" : team.method_1144().getString().trim();
    }

    private boolean unsubscribe() {
        if (renderSubscription == null) {
            return false;
        }
        try {
            renderSubscription.close();
        } catch (Exception ignored) {
        }
        renderSubscription = null;
        // True tells onDisable that tracking was running and must be stopped.
        return true;
    }
}
