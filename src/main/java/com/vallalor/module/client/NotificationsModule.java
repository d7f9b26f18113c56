/*
 * Shows stacked HUD toast cards for entries drained from HudNotificationCenter, and publishes its
 * own warnings when worn armor falls to a configurable share of durability. On each client tick,
 * pending entries are merged into per-key visual states, armor is checked, expired states start
 * fading out, and fully faded states are removed. On each render pass, up to four of the newest
 * states are copied into snapshots. The stack is measured and placed at a fixed top-center spot or
 * a draggable one, pushed below visible boss bars by a spring, and each card is drawn with its own
 * alpha, slide offset and animated height. When nothing is active in HUD edit mode, two preview
 * cards stand in so the stack can still be dragged.
 */
package com.vallalor.module.client;

import com.vallalor.event.EventBus;
import com.vallalor.event.Events;
import com.vallalor.event.lifecycle.ClientTickEvent;
import com.vallalor.event.render.RenderEvent;
import com.vallalor.menu.MenuManager;
import com.vallalor.mixin.BossBarHudAccessor;
import com.vallalor.mixin.InGameHudAccessor;
import com.vallalor.module.KeyBinding;
import com.vallalor.module.ModuleCategory;
import com.vallalor.module.setting.SliderSetting;
import com.vallalor.module.setting.SwitchSetting;
import com.vallalor.render.animation.AnimationSystem;
import com.vallalor.render.animation.SpringConfig;
import com.vallalor.render.animation.SpringFloatAnimator;
import com.vallalor.render.core.Renderer2D;
import com.vallalor.render.text.FontObject;
import com.vallalor.render.text.FontRegistry;
import com.vallalor.render.utils.Color;
import com.vallalor.ui.draggable.DraggableManager;
import com.vallalor.util.LocalizedUiText;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1304;
import net.minecraft.class_1799;
import net.minecraft.class_310;
import net.minecraft.class_337;
import net.minecraft.class_345;
import net.minecraft.class_7923;

@Environment(EnvType.CLIENT)
public final class NotificationsModule extends com.vallalor.module.Module {
    /**
     * Identifier under which this stack registers its drag sessions with DraggableManager.
     */
    private static final String DRAG_HANDLE_ID = "module.notifications";
    /**
     * Single glyph drawn with the logo font inside each card's square chip; its width is measured
     * once per frame and reused for every card.
     */
    private static final String LOGO_GLYPH = new String(Character.toChars(0xE900));
    /**
     * Spring settings for the four per-toast animators; the boss-bar push below uses its own
     * spring.
     */
    private static final SpringConfig TOAST_ALPHA_SPRING = SpringConfig.of(2.9f, 0.86f);
    private static final SpringConfig TOAST_OFFSET_SPRING = SpringConfig.of(2.7f, 0.82f);
    private static final SpringConfig TOAST_HEIGHT_SPRING = SpringConfig.of(2.8f, 0.84f);
    private static final SpringConfig TOAST_CONTENT_SPRING = SpringConfig.of(3.2f, 0.82f);
    private static final SpringConfig BOSS_BAR_OFFSET_SPRING = SpringConfig.of(3.0f, 0.84f);

    private static final float PANEL_MARGIN = 18.0f;
    private static final float FIXED_TOP_Y = 28.0f;
    private static final float STACK_GAP = 7.0f;
    private static final float CHIP_GAP = 5.0f;
    private static final float CHIP_RADIUS = 8.0f;
    /**
     * Full height of a card: the height target of every live state, the height of preview cards,
     * and the reference height used to center text while a card grows or shrinks.
     */
    private static final float CHIP_HEIGHT = 44.0f;
    private static final float LOGO_SIZE = 14.0f;
    private static final float TITLE_SIZE = 11.0f;
    private static final float MESSAGE_SIZE = 13.0f;
    private static final float BODY_HORIZONTAL_PADDING = 12.0f;
    private static final float BODY_TOP_PADDING = 6.0f;
    private static final float BODY_BOTTOM_PADDING = 7.0f;
    private static final float BLUR_STRENGTH = 10.5f;
    /**
     * Horizontal distance a card starts from when it appears and returns to when it is dismissed;
     * the offset spring animates between this and 0.
     */
    private static final float ENTRY_OFFSET = 18.0f;
    /**
     * Vertical distance old and new text slide in opposite directions during a content crossfade.
     */
    private static final float CONTENT_TRANSITION_OFFSET = 7.0f;
    /**
     * A content change that arrives within 250 ms of the previous one swaps text instantly instead
     * of starting another crossfade.
     */
    private static final long CONTENT_TRANSITION_MIN_INTERVAL_MS = 250L;
    /**
     * Boss-bar layout: with n visible bars the stack must start at 12 + 19n + 8. One bar gives 39,
     * which is 11 px below FIXED_TOP_Y, while zero bars leave the stack at 28.
     */
    private static final float BOSS_BAR_TOP_PADDING = 12.0f;
    private static final float BOSS_BAR_ENTRY_HEIGHT = 19.0f;
    private static final float BOSS_BAR_CLEARANCE = 8.0f;
    /**
     * At most 4 cards are drawn, while up to 8 states are kept; the extras keep animating and can
     * move back into view when they are refreshed.
     */
    private static final int MAX_VISIBLE = 4;
    private static final int MAX_TRACKED = 8;
    /**
     * Hysteresis band: a slot's warning is re-armed only once its remaining ratio rises above
     * threshold + 0.04 (capped at 0.99). With a 10% threshold the slot must climb above 14% before
     * it can warn again, so durability hovering near 10% does not repeat the warning.
     */
    private static final float ARMOR_WARNING_RESET_BUFFER = 0.04f;

    /**
     * Translucent colors for the chip shadow, base fill, four-corner gradient and overlay tint,
     * followed by the text colors.
     */
    private static final int PANEL_SHADOW_COLOR = Color.getRGB(0x000000, 0.20);
    private static final int PANEL_BASE_COLOR = Color.getRGB(0x050505, 0.16);
    private static final int PANEL_TOP_LEFT = Color.getRGB(0x171212, 0.20);
    private static final int PANEL_TOP_RIGHT = Color.getRGB(0x141010, 0.16);
    private static final int PANEL_BOTTOM_RIGHT = Color.getRGB(0x080808, 0.28);
    private static final int PANEL_BOTTOM_LEFT = Color.getRGB(0x0D0C0C, 0.32);
    private static final int PANEL_OVERLAY_COLOR = Color.getRGB(0x111010, 0.28);
    private static final int TITLE_TEXT_COLOR = Color.getRGB(0xCBD5E1, 0.72f);
    private static final int MESSAGE_TEXT_COLOR = Color.getRGB(0xF7FAFC, 0.95f);
    private static final int BADGE_TEXT_COLOR = Color.getRGB(0xF7FAFC, 0.85f);

    private final SwitchSetting offset = addSetting(new SwitchSetting("Offset", false));
    private final SwitchSetting background = addSetting(new SwitchSetting("Background", true));
    private final SwitchSetting armorWarnings = addSetting(new SwitchSetting("Armor Warnings", true));
    /**
     * Percentage of durability at or below which a warning fires, shown as a whole percent such as
     * "10%"; it is turned into a ratio in updateArmorWarnings.
     */
    private final SliderSetting armorWarningThreshold = addSetting(new SliderSetting(
        "Armor Threshold",
        1.0,
        35.0,
        10.0,
        1.0,
        value -> String.format(Locale.US, "%.0f%%", value)
    ));
    /**
     * Visual state per notification key, either the entry's dedupe key or a title|message|level
     * composite. Display order and trimming sort by createdAt rather than by map order, because a
     * refresh resets createdAt.
     */
    private final LinkedHashMap<String, NotificationVisualState> activeNotifications = new LinkedHashMap<>();
    /**
     * Item key of the last warning per slot; while a slot keeps the same key, no new warning is
     * published for it.
     */
    private final EnumMap<class_1304, String> armorWarningKeys = new EnumMap<>(class_1304.class);
    /**
     * Spring for the extra downward shift that keeps the stack clear of boss bars; it starts at 0
     * and is retargeted every frame.
     */
    private final SpringFloatAnimator bossBarOffsetAnimator;

    private EventBus.EventSubscription tickSubscription;
    private AutoCloseable renderSubscription;
    /**
     * NaN marks a position that has not been chosen yet; ensureInitialPosition replaces it on the
     * next render.
     */
    private float panelX = Float.NaN;
    private float panelY = Float.NaN;

    public NotificationsModule() {
        super(
            "Notifications",
            "anomatweaks:icons/module/effects",
            "Shows smooth HUD notifications for automation and armor alerts.",
            ModuleCategory.CLIENT,
            new KeyBinding(-1)
        );
        this.bossBarOffsetAnimator = new SpringFloatAnimator(
            AnimationSystem.getInstance(),
            BOSS_BAR_OFFSET_SPRING,
            0.0f,
            0.0f,
            160.0f,
            0.0008f,
            0.0008f
        );
        // Hides the threshold slider whenever armor warnings are switched off.
        this.armorWarningThreshold.setVisibilitySupplier(this.armorWarnings::getValue);
        setEnabled(true);
    }

    @Override
    protected void onEnable() {
        // The previous render subscription is closed before a new one is made so rendering is
        // never registered twice, and the boss-bar shift snaps to 0 so it does not slide in from a
        // stale value.
        this.tickSubscription = Events.CLIENT_TICK.subscribe(this::handleClientTick);
        unsubscribe();
        this.bossBarOffsetAnimator.snapTo(0.0f);
        this.renderSubscription = Events.RENDER.subscribe(this::handleRender, 1000);
    }

    @Override
    protected void onDisable() {
        // Dropping all states and the shared pending queue means nothing from before the disable
        // reappears once the module is enabled again.
        unsubscribe(this.tickSubscription);
        unsubscribe();
        this.activeNotifications.clear();
        this.armorWarningKeys.clear();
        HudNotificationCenter.clear();
    }

    /**
     * Pending entries are drained first, so entries published while field_1724 is null are still
     * tracked. In that case lifetimes are not advanced, which means active cards do not expire
     * until field_1724 is set again.
     */
    private void handleClientTick(ClientTickEvent event) {
        class_310 client = event.client();
        acceptPendingNotifications();
        if (client.field_1724 == null) {
            this.armorWarningKeys.clear();
            pruneNotifications();
            return;
        }

        // Warnings published here go into the shared queue and are only picked up on the next
        // tick, because this tick's drain has already run.
        updateArmorWarnings(client);
        updateNotificationLifetimes();
        pruneNotifications();
    }

    private void handleRender(RenderEvent event) {
        Objects.requireNonNull(event, "event");

        class_310 client = event.client();
        // Nothing is drawn while field_1724 is null or HudScreenVisibility asks to hide the HUD;
        // pruning and lifetimes still run on the tick side.
        if (client.field_1724 == null || HudScreenVisibility.shouldHide(client)) {
            return;
        }

        // Global HUD fade from the menu; it becomes the outer alpha layer, and every card
        // multiplies its own alpha on top of it.
        float hudAlpha = MenuManager.getHudVisibilityAlpha();
        if (hudAlpha <= 0.001f) {
            return;
        }

        List<NotificationSnapshot> snapshots = collectSnapshots(client);
        if (snapshots.isEmpty()) {
            return;
        }

        Renderer2D renderer = event.renderer();
        FontObject logoFont = FontRegistry.LOGO;
        FontObject titleFont = FontRegistry.INTER_SEMIBOLD;
        FontObject messageFont = FontRegistry.FIRA_SANS_REGULAR;
        float logoWidth = renderer.measureText(logoFont, LOGO_GLYPH, LOGO_SIZE).width;
        // The width is that of the widest card (at least 204) and the height is the sum of
        // animated card heights plus gaps; both become the drag bounds.
        float stackWidth = computeStackWidth(renderer, titleFont, messageFont, snapshots);
        float stackHeight = computeStackHeight(snapshots);
        boolean allowOffset = Boolean.TRUE.equals(this.offset.getValue());

        ensureInitialPosition(event.viewportWidth(), stackWidth, allowOffset);
        // The stored Y is used only in draggable mode and only once it is finite; otherwise the
        // fixed top Y applies.
        float basePanelY = allowOffset && Float.isFinite(this.panelY) ? this.panelY : FIXED_TOP_Y;
        // Shift the stack down so it does not overlap visible boss bars.
        float requiredTopY = resolveRequiredTopY(client);
        // Worked case: two bars need 12 + 38 + 8 = 58, so with a base of 28 the spring target is
        // 30. The target is floored at 0, so a panel dragged below the bars is never pulled
        // upward.
        float targetBossBarOffset = Math.max(0.0f, requiredTopY - basePanelY);
        this.bossBarOffsetAnimator.setTarget(targetBossBarOffset);
        float bossBarOffset = Math.max(0.0f, this.bossBarOffsetAnimator.getValue());

        DraggableManager draggableManager = DraggableManager.getInstance();
        DraggableManager.DragSession dragSession = null;
        // The drag session sees the drawn position, which includes the boss-bar shift. That shift
        // is subtracted again before storing, so the saved panelY stays independent of boss bars
        // and never goes below 0.
        if (allowOffset) {
            dragSession = draggableManager.beginDrag(
                DRAG_HANDLE_ID,
                this.panelX,
                basePanelY + bossBarOffset,
                stackWidth,
                stackHeight
            );
            this.panelX = dragSession.positionX();
            this.panelY = Math.max(0.0f, dragSession.positionY() - bossBarOffset);
        } else {
            // Fixed mode centers the stack horizontally but keeps it at least 18 px from the left;
            // a viewport of 400 and a width of 204 give x = 98.
            this.panelX = Math.max(PANEL_MARGIN, (event.viewportWidth() - stackWidth) * 0.5f);
            this.panelY = FIXED_TOP_Y;
        }

        float drawPanelY = this.panelY + bossBarOffset;
        MenuSettingsModule menuSettings = MenuSettingsModule.getInstanceIfAvailable();
        // Opaque near-white is the fallback client color, used as the SUCCESS accent when menu
        // settings are unavailable.
        int clientPrimary = menuSettings != null ? menuSettings.getClientPrimaryColor() : Color.getRGB(0xF7FAFC, 1.0);
        float currentY = drawPanelY;

        renderer.pushAlpha(hudAlpha);
        try {
            for (int i = 0; i < snapshots.size(); i++) {
                NotificationSnapshot snapshot = snapshots.get(i);
                // Each card is centered inside the stack width and then moved by its own slide
                // offset.
                float cardWidth = computeToastWidth(renderer, titleFont, messageFont, snapshot, logoWidth);
                float drawHeight = snapshot.height();
                // Cards that have collapsed or faded out are skipped without advancing currentY,
                // so the remaining cards close up.
                if (drawHeight <= 0.5f || snapshot.alpha() <= 0.001f) {
                    continue;
                }

                float drawX = this.panelX + (stackWidth - cardWidth) * 0.5f + snapshot.offset();

                renderer.pushAlpha(snapshot.alpha());
                try {
                    renderToast(
                        event,
                        renderer,
                        logoFont,
                        titleFont,
                        messageFont,
                        drawX,
                        currentY,
                        cardWidth,
                        drawHeight,
                        logoWidth,
                        snapshot,
                        clientPrimary,
                        hudAlpha * snapshot.alpha()
                    );
                } finally {
                    // Popping in finally keeps the per-card push and the outer push balanced even
                    // if drawing throws.
                    renderer.popAlpha();
                }

                currentY += drawHeight + STACK_GAP;
            }
        } finally {
            renderer.popAlpha();
        }

        if (dragSession != null) {
            // The drag session is closed only after every card has been drawn, and only when one
            // was opened in draggable mode.
            draggableManager.endDrag(dragSession);
        }
    }

    /**
     * Entries with a known state key refresh that state in place, which restarts its lifetime, may
     * start a crossfade and may bump its repeat count. New keys create a state, after which the
     * map is trimmed back to MAX_TRACKED.
     */
    private void acceptPendingNotifications() {
        long now = System.currentTimeMillis();
        for (HudNotificationCenter.NotificationEntry entry : HudNotificationCenter.drainPending()) {
            String stateKey = resolveStateKey(entry);
            NotificationVisualState existing = this.activeNotifications.get(stateKey);
            if (existing != null) {
                existing.refresh(entry, now, CHIP_HEIGHT);
                continue;
            }

            NotificationVisualState created = new NotificationVisualState(stateKey, entry, now, CHIP_HEIGHT);
            this.activeNotifications.put(stateKey, created);
            trimTrackedNotifications();
        }
    }

    private void updateArmorWarnings(class_310 client) {
        if (!Boolean.TRUE.equals(this.armorWarnings.getValue())) {
            this.armorWarningKeys.clear();
            return;
        }

        // Converts the slider percent into a ratio clamped to 0.01–0.99, so a value of 10 becomes
        // 0.10.
        double thresholdRatio = Math.max(0.01, Math.min(0.99, this.armorWarningThreshold.getValue() / 100.0));

        // Only these four slots are checked; slotDisplayName gives their labels.
        for (class_1304 slot : List.of(
            class_1304.field_6169,
            class_1304.field_6174,
            class_1304.field_6172,
            class_1304.field_6166
        )) {
            class_1799 stack = client.field_1724.method_6118(slot);
            // A slot with no stack, or whose stack fails the method_7960 or method_7963 check,
            // forgets its warning, so a later stack can warn afresh.
            if (stack == null || stack.method_7960() || !stack.method_7963()) {
                this.armorWarningKeys.remove(slot);
                continue;
            }

            int maxDamage = stack.method_7936();
            if (maxDamage <= 0) {
                this.armorWarningKeys.remove(slot);
                continue;
            }

            // Worked case: maxDamage 363 and method_7919 returning 330 leave remaining 33 and a
            // ratio of about 0.091. That is at or below a 0.10 threshold, so a warning fires.
            int remaining = maxDamage - stack.method_7919();
            double remainingRatio = remaining / (double) maxDamage;
            double resetRatio = Math.min(0.99, thresholdRatio + ARMOR_WARNING_RESET_BUFFER);
            if (remainingRatio > resetRatio) {
                this.armorWarningKeys.remove(slot);
                continue;
            }

            // Ratios inside the band (threshold, reset] neither warn nor re-arm, and the stored
            // key is kept.
            if (remainingRatio > thresholdRatio) {
                continue;
            }

            // Key built from the item identifier looked up through class_7923.field_41178 plus the
            // slot's method_15434 name. Swapping a different item into the slot changes the key
            // and allows a new warning.
            String itemKey = class_7923.field_41178.method_10221(stack.method_7909()) + "@" + slot.method_15434();
            if (itemKey.equals(this.armorWarningKeys.get(slot))) {
                continue;
            }

            this.armorWarningKeys.put(slot, itemKey);
            // The per-slot dedupe key makes repeated warnings for one slot update the same card
            // for 3800 ms. Because the message includes the remaining durability, a changed number
            // resets the repeat badge to 1.
            HudNotificationCenter.publish(HudNotificationCenter.NotificationEntry.of(
                armorTitle(),
                formatArmorWarning(slot, stack, remaining),
                HudNotificationCenter.Level.WARNING,
                "armor_warning_" + slot.method_15434(),
                3_800L
            ));
        }
    }

    /**
     * Expires states whose time is up and clears finished crossfade content; removal is left to
     * pruneNotifications.
     */
    private void updateNotificationLifetimes() {
        long now = System.currentTimeMillis();
        for (NotificationVisualState state : this.activeNotifications.values()) {
            state.updateLifetime(now);
        }
    }

    /**
     * Removes only the states whose fade-out has fully settled, so dismissed cards finish
     * animating before they vanish.
     */
    private void pruneNotifications() {
        Iterator<Map.Entry<String, NotificationVisualState>> iterator = this.activeNotifications.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, NotificationVisualState> entry = iterator.next();
            if (entry.getValue().canDispose()) {
                iterator.remove();
            }
        }
    }

    /**
     * Returns the newest states first, by createdAt, capped at MAX_VISIBLE; since refresh resets
     * createdAt, a refreshed card jumps to the top. Preview cards are returned only when no state
     * exists and HUD edit mode is on.
     */
    private List<NotificationSnapshot> collectSnapshots(class_310 client) {
        List<NotificationSnapshot> snapshots = new ArrayList<>();
        if (!this.activeNotifications.isEmpty()) {
            List<NotificationVisualState> states = new ArrayList<>(this.activeNotifications.values());
            states.sort(Comparator.comparingLong(NotificationVisualState::createdAt).reversed());
            for (NotificationVisualState state : states) {
                if (snapshots.size() >= MAX_VISIBLE) {
                    break;
                }
                snapshots.add(NotificationSnapshot.from(state));
            }
            return snapshots;
        }

        if (!DraggableManager.getInstance().isHudEditMode()) {
            return List.of();
        }

        for (PreviewToast preview : previewToasts()) {
            snapshots.add(NotificationSnapshot.preview(preview.title(), preview.message(), preview.level()));
        }
        return snapshots;
    }

    private void renderToast(
        RenderEvent event,
        Renderer2D renderer,
        FontObject logoFont,
        FontObject titleFont,
        FontObject messageFont,
        float x,
        float y,
        float width,
        float height,
        float logoWidth,
        NotificationSnapshot snapshot,
        int clientPrimary,
        float hudAlpha
    ) {
        // The logo chip is square, with its side equal to the current animated height, so it grows
        // and shrinks with the card; the body chip takes the remaining width after the gap.
        float logoChipSize = height;
        float bodyX = x + logoChipSize + CHIP_GAP;
        float bodyWidth = Math.max(0.0f, width - logoChipSize - CHIP_GAP);

            // Both chips are drawn only when Background is on; text is drawn either way.
            if (Boolean.TRUE.equals(this.background.getValue())) {
                renderFacetChip(event, renderer, x, y, logoChipSize, height, hudAlpha);
                renderFacetChip(event, renderer, bodyX, y, bodyWidth, height, hudAlpha);
            }

        NotificationContent previousContent = snapshot.previousContent();
        float progress = clamp01(snapshot.contentProgress());
        // Crossfade: old content moves up and fades out while new content rises from below and
        // fades in. At a progress of 0.5, the old text sits 3.5 px up at half alpha and the new
        // text 3.5 px down at half alpha.
        if (previousContent != null && progress < 0.999f) {
            renderToastContent(
                renderer,
                logoFont,
                titleFont,
                messageFont,
                x,
                y - CONTENT_TRANSITION_OFFSET * progress,
                height,
                logoWidth,
                bodyX,
                bodyWidth,
                previousContent,
                clientPrimary,
                1.0f - progress
            );
            renderToastContent(
                renderer,
                logoFont,
                titleFont,
                messageFont,
                x,
                y + CONTENT_TRANSITION_OFFSET * (1.0f - progress),
                height,
                logoWidth,
                bodyX,
                bodyWidth,
                snapshot.currentContent(),
                clientPrimary,
                progress
            );
            return;
        }

        renderToastContent(
            renderer,
            logoFont,
            titleFont,
            messageFont,
            x,
            y,
            height,
            logoWidth,
            bodyX,
            bodyWidth,
            snapshot.currentContent(),
            clientPrimary,
            1.0f
        );
    }

    /**
     * Content is skipped when it is null or nearly transparent.
     */
    private void renderToastContent(
        Renderer2D renderer,
        FontObject logoFont,
        FontObject titleFont,
        FontObject messageFont,
        float x,
        float y,
        float height,
        float logoWidth,
        float bodyX,
        float bodyWidth,
        NotificationContent content,
        int clientPrimary,
        float alpha
    ) {
        if (content == null || alpha <= 0.001f) {
            return;
        }

        int accentColor = resolveAccentColor(content.level(), content.colorOverride(), clientPrimary);
        int messageColor = content.colorOverride() == null
            ? MESSAGE_TEXT_COLOR
            : Color.getRGB(content.colorOverride(), 0.95f);
        float logoChipSize = height;
        float logoBaseline = y + height * 0.5f + FontRegistry.centeredBaselineOffset(
            logoFont,
            LOGO_GLYPH.codePointAt(0),
            LOGO_SIZE
        );
        float logoX = x + (logoChipSize - logoWidth) * 0.5f;
        // Text is laid out against a full 44 px card centered on the current height, so while the
        // card grows or shrinks the text stays vertically centered (contentY is above y when the
        // height is below 44).
        float contentY = y + (height - CHIP_HEIGHT) * 0.5f;
        // The title baseline sits at 0.78 of the "Ag" line height below the top padding; the
        // message baseline follows after the full title line height plus 4 px.
        float titleBaseline = contentY + BODY_TOP_PADDING + renderer.measureText(titleFont, "Ag", TITLE_SIZE).height * 0.78f;
        float messageBaseline = contentY + BODY_TOP_PADDING
            + renderer.measureText(titleFont, "Ag", TITLE_SIZE).height
            + 4.0f
            + renderer.measureText(messageFont, "Ag", MESSAGE_SIZE).height * 0.78f;

        renderer.pushAlpha(alpha);
        try {
            renderer.text(logoFont, logoX, logoBaseline, LOGO_SIZE, LOGO_GLYPH, accentColor, "l");
            renderer.text(titleFont, bodyX + BODY_HORIZONTAL_PADDING, titleBaseline, TITLE_SIZE, content.title(), TITLE_TEXT_COLOR, "l");
            renderer.text(messageFont, bodyX + BODY_HORIZONTAL_PADDING, messageBaseline, MESSAGE_SIZE, content.message(), messageColor, "l");
            // Merged repeats show a right-aligned "xN" badge on the title row;
            // computeToastBodyWidth reserves space for it.
            if (content.repeatCount() > 1) {
                String repeatText = "x" + content.repeatCount();
                float repeatWidth = renderer.measureText(messageFont, repeatText, TITLE_SIZE).width;
                renderer.text(messageFont, bodyX + bodyWidth - BODY_HORIZONTAL_PADDING - repeatWidth, titleBaseline, TITLE_SIZE, repeatText, BADGE_TEXT_COLOR, "l");
            }
        } finally {
            renderer.popAlpha();
        }
    }

    /**
     * Layers, from back to front: soft shadow, base fill, a four-corner gradient clipped to the
     * rounded shape, optional region blur, then an overlay tint.
     */
    private void renderFacetChip(RenderEvent event, Renderer2D renderer, float x, float y, float width, float height, float alpha) {
        HudBlurSupport.renderHudShadow(
            renderer,
            x,
            y,
            width,
            height,
            CHIP_RADIUS,
            4.0f,
            0.0f,
            Color.getRGB(0x000000, 0.14),
            alpha
        );
        renderer.rect(x, y, width, height, CHIP_RADIUS, PANEL_BASE_COLOR);
        renderer.pushRoundedClipRect(x, y, width, height, CHIP_RADIUS, CHIP_RADIUS, CHIP_RADIUS, CHIP_RADIUS);
        try {
            renderer.gradient(
                x,
                y,
                width,
                height,
                CHIP_RADIUS,
                PANEL_TOP_LEFT,
                PANEL_TOP_RIGHT,
                PANEL_BOTTOM_RIGHT,
                PANEL_BOTTOM_LEFT
            );
        } finally {
            renderer.popClipRect();
        }
        if (shouldRenderBlur()) {
            HudBlurSupport.renderRegionBlur(renderer, event.viewportWidth(), event.viewportHeight(), x, y, width, height, CHIP_RADIUS, alpha, BLUR_STRENGTH);
        }
        renderer.rect(x, y, width, height, CHIP_RADIUS, PANEL_OVERLAY_COLOR);
    }

    /**
     * A floor of 204 keeps narrow stacks from shrinking below that width; otherwise the widest
     * card sets the width.
     */
    private float computeStackWidth(Renderer2D renderer, FontObject titleFont, FontObject messageFont, List<NotificationSnapshot> snapshots) {
        float logoWidth = renderer.measureText(FontRegistry.LOGO, LOGO_GLYPH, LOGO_SIZE).width;
        float maxWidth = 204.0f;
        for (NotificationSnapshot snapshot : snapshots) {
            maxWidth = Math.max(maxWidth, computeToastWidth(renderer, titleFont, messageFont, snapshot, logoWidth));
        }
        return maxWidth;
    }

    /**
     * During a crossfade the body is as wide as the wider of the old and new content, so the card
     * does not jump in width mid-transition.
     */
    private float computeToastWidth(Renderer2D renderer, FontObject titleFont, FontObject messageFont, NotificationSnapshot snapshot, float logoWidth) {
        float bodyWidth = computeToastBodyWidth(renderer, titleFont, messageFont, snapshot.currentContent());
        if (snapshot.previousContent() != null) {
            bodyWidth = Math.max(bodyWidth, computeToastBodyWidth(renderer, titleFont, messageFont, snapshot.previousContent()));
        }
        return CHIP_HEIGHT + CHIP_GAP + bodyWidth;
    }

    /**
     * Null content gets the minimum body width of 24 + 112 = 136. Otherwise the body width is
     * max(136, max(title + badge, message) + 24); a 40 px title and a 150 px message give 174.
     */
    private float computeToastBodyWidth(Renderer2D renderer, FontObject titleFont, FontObject messageFont, NotificationContent content) {
        if (content == null) {
            return BODY_HORIZONTAL_PADDING * 2.0f + 112.0f;
        }

        float titleWidth = renderer.measureText(titleFont, content.title(), TITLE_SIZE).width;
        float messageWidth = renderer.measureText(messageFont, content.message(), MESSAGE_SIZE).width;
        float repeatWidth = content.repeatCount() > 1
            ? renderer.measureText(messageFont, "x" + content.repeatCount(), TITLE_SIZE).width + 8.0f
            : 0.0f;
        return Math.max(BODY_HORIZONTAL_PADDING * 2.0f + 112.0f, Math.max(titleWidth + repeatWidth, messageWidth) + BODY_HORIZONTAL_PADDING * 2.0f);
    }

    /**
     * Sums the animated heights with STACK_GAP between cards only, not after the last one.
     */
    private float computeStackHeight(List<NotificationSnapshot> snapshots) {
        if (snapshots.isEmpty()) {
            return 0.0f;
        }

        float height = 0.0f;
        for (int i = 0; i < snapshots.size(); i++) {
            height += snapshots.get(i).height();
            if (i + 1 < snapshots.size()) {
                height += STACK_GAP;
            }
        }
        return height;
    }

    /**
     * Fixed mode recomputes the position every frame; draggable mode keeps the stored position and
     * only fills it in while either coordinate is still NaN.
     */
    private void ensureInitialPosition(int viewportWidth, float stackWidth, boolean allowOffset) {
        if (!allowOffset) {
            this.panelX = Math.max(PANEL_MARGIN, (viewportWidth - stackWidth) * 0.5f);
            this.panelY = FIXED_TOP_Y;
            return;
        }

        if (Float.isFinite(this.panelX) && Float.isFinite(this.panelY)) {
            return;
        }

        this.panelX = Math.max(PANEL_MARGIN, (viewportWidth - stackWidth) * 0.5f);
        this.panelY = FIXED_TOP_Y;
    }

    /**
     * Returns FIXED_TOP_Y when no bars are counted; otherwise the boss-bar formula, never less
     * than FIXED_TOP_Y.
     */
    private float resolveRequiredTopY(class_310 client) {
        int bossBarCount = countVisibleBossBars(client);
        if (bossBarCount <= 0) {
            return FIXED_TOP_Y;
        }
        return Math.max(
            FIXED_TOP_Y,
            BOSS_BAR_TOP_PADDING + bossBarCount * BOSS_BAR_ENTRY_HEIGHT + BOSS_BAR_CLEARANCE
        );
    }

    private int countVisibleBossBars(class_310 client) {
        if (client == null || client.field_1705 == null) {
            return 0;
        }

        // Reaches the boss-bar map through accessor mixins; each null step in the chain counts as
        // zero bars.
        class_337 bossBarHud = ((InGameHudAccessor) client.field_1705).anoma$getBossBarHud();
        if (bossBarHud == null) {
            return 0;
        }

        Map<UUID, class_345> bars = ((BossBarHudAccessor) bossBarHud).anoma$getBossBars();
        if (bars == null || bars.isEmpty()) {
            return 0;
        }

        // Only non-null map values are counted.
        int count = 0;
        for (class_345 bar : bars.values()) {
            if (bar != null) {
                count++;
            }
        }
        return count;
    }

    /**
     * Drops the states with the oldest createdAt, one at a time, until at most MAX_TRACKED remain.
     */
    private void trimTrackedNotifications() {
        if (this.activeNotifications.size() <= MAX_TRACKED) {
            return;
        }

        List<NotificationVisualState> values = new ArrayList<>(this.activeNotifications.values());
        values.sort(Comparator.comparingLong(NotificationVisualState::createdAt));
        while (this.activeNotifications.size() > MAX_TRACKED && !values.isEmpty()) {
            NotificationVisualState oldest = values.removeFirst();
            this.activeNotifications.remove(oldest.key);
        }
    }

    /**
     * Entries without a dedupe key merge only when title, message and level all match exactly.
     */
    private static String resolveStateKey(HudNotificationCenter.NotificationEntry entry) {
        if (entry.dedupeKey() != null) {
            return entry.dedupeKey();
        }
        return entry.title() + "|" + entry.message() + "|" + entry.level();
    }

    /**
     * Builds the warning text in Russian when LocalizedUiText selects it, and in English
     * otherwise; both forms include the slot label, the stack's name and the remaining durability.
     */
    private static String formatArmorWarning(class_1304 slot, class_1799 stack, int remaining) {
        if (LocalizedUiText.isRussianSelected()) {
            return slotDisplayName(slot) + " " + stack.method_7964().getString() + " почти сломан: осталось " + remaining + " прочности";
        }
        return slotDisplayName(slot) + " " + stack.method_7964().getString() + " has " + remaining + " durability left";
    }

    private static String slotDisplayName(class_1304 slot) {
        boolean russian = LocalizedUiText.isRussianSelected();
        return switch (slot) {
            case field_6169 -> russian ? "Шлем" : "Helmet";
            case field_6174 -> russian ? "Нагрудник" : "Chestplate";
            case field_6172 -> russian ? "Поножи" : "Leggings";
            case field_6166 -> russian ? "Ботинки" : "Boots";
            default -> russian ? "Броня" : "Armor";
        };
    }

    private static String armorTitle() {
        return LocalizedUiText.isRussianSelected() ? "Броня" : "Armor";
    }

    /**
     * Sample cards shown only in HUD edit mode when no real notification exists.
     */
    private static List<PreviewToast> previewToasts() {
        if (LocalizedUiText.isRussianSelected()) {
            return List.of(
                new PreviewToast("Автосвап", "Переключено на тотем", HudNotificationCenter.Level.SUCCESS),
                new PreviewToast("Броня", "Шлем почти сломан", HudNotificationCenter.Level.WARNING)
            );
        }
        return List.of(
            new PreviewToast("AutoSwap", "Swapped to Totem", HudNotificationCenter.Level.SUCCESS),
            new PreviewToast("Armor", "Helmet is almost broken", HudNotificationCenter.Level.WARNING)
        );
    }

    /**
     * A color override wins over the level. SUCCESS follows the client primary color, and each
     * other level has a fixed accent color.
     */
    private static int resolveAccentColor(HudNotificationCenter.Level level, Integer colorOverride, int clientPrimary) {
        if (colorOverride != null) {
            return Color.getRGB(colorOverride, 0.95f);
        }

        return switch (level) {
            case SUCCESS -> Color.getRGB(clientPrimary, 0.95f);
            case WARNING -> Color.getRGB(0xF59E0B, 0.95f);
            case ERROR -> Color.getRGB(0xEF4444, 0.95f);
            case INFO -> Color.getRGB(0xCBD5E1, 0.90f);
        };
    }

    /**
     * Blur defaults to on when menu settings are unavailable.
     */
    private boolean shouldRenderBlur() {
        MenuSettingsModule menuSettings = MenuSettingsModule.getInstanceIfAvailable();
        return menuSettings == null || menuSettings.isHudBlurEnabled();
    }

    private void unsubscribe(EventBus.EventSubscription subscription) {
        if (subscription != null) {
            subscription.unsubscribe();
        }
    }

    /**
     * Any error on close is ignored, and the field is always reset to null so the next enable
     * subscribes fresh.
     */
    private void unsubscribe() {
        if (this.renderSubscription == null) {
            return;
        }
        try {
            this.renderSubscription.close();
        } catch (Exception ignored) {
        }
        this.renderSubscription = null;
    }

    /**
     * Animated state behind one card. It keeps the current content, the previous content for a
     * crossfade, the lifetime, and four springs for alpha, slide offset, height and crossfade
     * progress. While active is true the springs head toward visible values; dismiss turns them
     * around.
     */
    @Environment(EnvType.CLIENT)
    private static final class NotificationVisualState {
        private final String key;
        private final SpringFloatAnimator alphaAnimator;
        private final SpringFloatAnimator offsetAnimator;
        private final SpringFloatAnimator heightAnimator;
        private final SpringFloatAnimator contentAnimator;
        private long createdAt;
        private long expiresAt;
        private String title;
        private String message;
        private HudNotificationCenter.Level level;
        private Integer colorOverride;
        private int repeatCount;
        private String previousTitle;
        private String previousMessage;
        private HudNotificationCenter.Level previousLevel;
        private Integer previousColorOverride;
        private int previousRepeatCount;
        private long lastContentChangeAt;
        private boolean active;

        /**
         * A new state starts invisible, shifted by ENTRY_OFFSET, at height 0 and with a finished
         * crossfade; refresh then sets visible targets so it springs in.
         */
        private NotificationVisualState(String key, HudNotificationCenter.NotificationEntry entry, long now, float targetHeight) {
            this.key = key;
            AnimationSystem animationSystem = AnimationSystem.getInstance();
            this.alphaAnimator = new SpringFloatAnimator(animationSystem, TOAST_ALPHA_SPRING, 0.0f, 0.0f, 1.0f, 0.0008f, 0.0008f);
            this.offsetAnimator = new SpringFloatAnimator(animationSystem, TOAST_OFFSET_SPRING, ENTRY_OFFSET, 0.0f, ENTRY_OFFSET, 0.0008f, 0.0008f);
            this.heightAnimator = new SpringFloatAnimator(animationSystem, TOAST_HEIGHT_SPRING, 0.0f, 0.0f, targetHeight, 0.0008f, 0.0008f);
            this.contentAnimator = new SpringFloatAnimator(animationSystem, TOAST_CONTENT_SPRING, 1.0f, 0.0f, 1.0f, 0.0008f, 0.0008f);
            refresh(entry, now, targetHeight);
        }

        private void refresh(HudNotificationCenter.NotificationEntry entry, long now, float targetHeight) {
            String currentTitle = this.title;
            String currentMessage = this.message;
            HudNotificationCenter.Level currentLevel = this.level;
            Integer currentColorOverride = this.colorOverride;
            int currentRepeatCount = this.repeatCount;

            // Always false on the first call because title is still null. The repeat count is left
            // out of the comparison so that a repeat alone does not trigger a crossfade.
            boolean contentChanged = currentTitle != null && (
                !Objects.equals(currentTitle, entry.title())
                    || !Objects.equals(currentMessage, entry.message())
                    || currentLevel != entry.level()
                    || !Objects.equals(currentColorOverride, entry.colorOverride())
            );

            // Every refresh restarts the lifetime and resets createdAt, which moves the card to
            // the front of the display order.
            this.createdAt = now;
            this.expiresAt = now + entry.durationMs();

            if (contentChanged) {
                // A crossfade runs only if at least 250 ms have passed since the last content
                // change; faster changes drop any previous content and snap to the new text.
                boolean allowTransition = currentTitle != null
                    && now - this.lastContentChangeAt >= CONTENT_TRANSITION_MIN_INTERVAL_MS;
                if (allowTransition) {
                    this.previousTitle = currentTitle;
                    this.previousMessage = currentMessage;
                    this.previousLevel = currentLevel;
                    this.previousColorOverride = currentColorOverride;
                    this.previousRepeatCount = currentRepeatCount;
                    this.contentAnimator.snapTo(0.0f);
                    this.contentAnimator.setTarget(1.0f);
                } else {
                    clearPreviousContent();
                    this.contentAnimator.snapTo(1.0f);
                }
                this.lastContentChangeAt = now;
            } else if (currentTitle == null) {
                this.contentAnimator.snapTo(1.0f);
            }

            this.title = entry.title();
            this.message = entry.message();
            this.level = entry.level();
            this.colorOverride = entry.colorOverride();
            // The count increments only when the entry carries a dedupe key, which then equals
            // this key, and the message is unchanged; otherwise it restarts at 1. On the first
            // call currentMessage is null, so a new state starts at 1.
            this.repeatCount = this.key.equals(entry.dedupeKey()) && Objects.equals(currentMessage, entry.message())
                ? Math.max(1, this.repeatCount + 1)
                : 1;
            // Reactivates a state that may already be fading out, turning its springs back toward
            // visible.
            this.active = true;
            this.alphaAnimator.setTarget(1.0f);
            this.offsetAnimator.setTarget(0.0f);
            this.heightAnimator.setTarget(targetHeight);
        }

        /**
         * Called every tick with a player present; it clears settled crossfade content and
         * dismisses the state once now reaches expiresAt.
         */
        private void updateLifetime(long now) {
            clearPreviousContentIfSettled();
            if (this.active && now >= this.expiresAt) {
                dismiss();
            }
        }

        private void dismiss() {
            if (!this.active) {
                return;
            }
            this.active = false;
            this.alphaAnimator.setTarget(0.0f);
            this.offsetAnimator.setTarget(ENTRY_OFFSET);
            this.heightAnimator.setTarget(0.0f);
        }

        /**
         * A state can be removed only after it is dismissed and its alpha, offset and height
         * springs have settled, with the alpha target at 0; a refresh during the fade sets active
         * again and keeps it.
         */
        private boolean canDispose() {
            return !this.active
                && this.alphaAnimator.isSettled()
                && this.offsetAnimator.isSettled()
                && this.heightAnimator.isSettled()
                && this.alphaAnimator.getTarget() <= 0.0f;
        }

        private NotificationContent currentContent() {
            return new NotificationContent(this.title, this.message, this.level, this.colorOverride, this.repeatCount);
        }

        private NotificationContent previousContent() {
            // Previous content exists only while a crossfade is pending; any missing part yields
            // null, so the card draws current content alone.
            if (this.previousTitle == null || this.previousMessage == null || this.previousLevel == null) {
                return null;
            }
            return new NotificationContent(
                this.previousTitle,
                this.previousMessage,
                this.previousLevel,
                this.previousColorOverride,
                this.previousRepeatCount
            );
        }

        private float contentProgress() {
            return this.contentAnimator.getValue();
        }

        private void clearPreviousContentIfSettled() {
            if (this.previousTitle == null) {
                return;
            }
            // Previous content is kept until the crossfade spring has settled at its target of 1.
            if (!this.contentAnimator.isSettled() || this.contentAnimator.getTarget() < 0.999f) {
                return;
            }
            clearPreviousContent();
        }

        private void clearPreviousContent() {
            this.previousTitle = null;
            this.previousMessage = null;
            this.previousLevel = null;
            this.previousColorOverride = null;
            this.previousRepeatCount = 0;
        }

        private long createdAt() {
            return this.createdAt;
        }
    }

    @Environment(EnvType.CLIENT)
    private record NotificationContent(
        String title,
        String message,
        HudNotificationCenter.Level level,
        Integer colorOverride,
        int repeatCount
    ) {
    }

    /**
     * Per-frame copy of a state's content and animated values, so measuring and drawing within one
     * frame use the same numbers.
     */
    @Environment(EnvType.CLIENT)
    private record NotificationSnapshot(
        NotificationContent currentContent,
        NotificationContent previousContent,
        float contentProgress,
        float alpha,
        float offset,
        float height
    ) {
        private static NotificationSnapshot from(NotificationVisualState state) {
            return new NotificationSnapshot(
                state.currentContent(),
                state.previousContent(),
                state.contentProgress(),
                state.alphaAnimator.getValue(),
                state.offsetAnimator.getValue(),
                state.heightAnimator.getValue()
            );
        }

        /**
         * Preview cards are fully visible: full alpha, no offset, full height, and no crossfade.
         */
        private static NotificationSnapshot preview(String title, String message, HudNotificationCenter.Level level) {
            return new NotificationSnapshot(
                new NotificationContent(title, message, level, null, 1),
                null,
                1.0f,
                1.0f,
                0.0f,
                CHIP_HEIGHT
            );
        }
    }

    @Environment(EnvType.CLIENT)
    private record PreviewToast(String title, String message, HudNotificationCenter.Level level) {
    }

    /**
     * Clamps crossfade progress to 0–1 so spring overshoot cannot push the text alphas or offsets
     * out of range.
     */
    private static float clamp01(float value) {
        if (value <= 0.0f) {
            return 0.0f;
        }
        if (value >= 1.0f) {
            return 1.0f;
        }
        return value;
    }
}
