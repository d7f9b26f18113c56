/*
 * Drives a timed, tick-based loop that reissues auction listings on servers accepted by
 * FuntimeServerSupport. Every 60 seconds it sends "ah", clicks slot 46 once a container screen is
 * up, clicks slot 52 on the next screen, then optionally calls method_1507(null). The client tick
 * handler advances a RelistState machine, paced by nextActionAtMs between steps and bounded by
 * stateDeadlineAtMs for giving up. The render handler draws a draggable countdown pill from the
 * same timestamps. Each run ends in resetInternal(true), on success or timeout, which schedules
 * the next run; enabling starts the schedule and disabling unsubscribes both handlers and clears
 * state.
 */
package com.vallalor.module.misc;

import com.vallalor.event.EventBus;
import com.vallalor.event.Events;
import com.vallalor.event.lifecycle.ClientTickEvent;
import com.vallalor.event.render.RenderEvent;
import com.vallalor.module.KeyBinding;
import com.vallalor.module.ModuleCategory;
import com.vallalor.module.client.CompactHudPillRenderer;
import com.vallalor.module.client.HudNotificationCenter;
import com.vallalor.module.client.HudScreenVisibility;
import com.vallalor.module.setting.SwitchSetting;
import com.vallalor.util.LocalizedUiText;

import java.util.Locale;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1703;
import net.minecraft.class_1713;
import net.minecraft.class_310;
import net.minecraft.class_408;
import net.minecraft.class_465;

@Environment(value=EnvType.CLIENT)
public final class AutoReissueModule
extends com.vallalor.module.Module {
    private static final String DRAG_HANDLE_ID = "module.auto_reissue_hud";
    private static final int MENU_SLOT_ID = 46;
    private static final int RELIST_SLOT_ID = 52;
    private static final int STEP_DELAY_MS = 800;
    private static final int OPEN_AH_WAIT_MS = 1000;
    private static final int POST_CLICK_WAIT_MS = 600;
    private static final int AUTO_INTERVAL_SEC = 60;
    private static final long RETRY_STEP_MS = 250L;
    private static final long PLAYER_RETRY_DELAY_MS = 2000L;
    /**
     * The four switches are read again on each use, so toggling one takes effect on the next tick,
     * frame or notification without re-enabling the module.
     */
    private final SwitchSetting showHud = this.addSetting(new SwitchSetting("HUD", true));
    private final SwitchSetting hudBackground = this.addSetting(new SwitchSetting("HUD Background", true));
    private final SwitchSetting notifications = this.addSetting(new SwitchSetting("Notifications", true));
    private final SwitchSetting closeAfterReissue = this.addSetting(new SwitchSetting("Close After Reissue", true));
    private EventBus.EventSubscription tickSubscription;
    private AutoCloseable renderSubscription;
    /**
     * True from startRelist until resetInternal; while set, the auto timer is not consulted and
     * the HUD shows 0:00.
     */
    private boolean running;
    private RelistState state = RelistState.IDLE;
    /**
     * Earliest System.currentTimeMillis value at which the tick handler may act on the current
     * state; every tick before it returns early, which spaces out the steps.
     */
    private long nextActionAtMs;
    /**
     * A retry that finds the current time past this value fails the run; FINISH keeps the value
     * from the previous step and never checks it.
     */
    private long stateDeadlineAtMs;
    /**
     * Time of the next automatic run; 0 means unscheduled, which hides the idle HUD and makes the
     * next supported-server tick schedule one 60 s ahead.
     */
    private long nextAutoRunAtMs;
    /**
     * Last pill position, written back from the renderer's layout each frame so a drag persists
     * while this instance lives.
     */
    private float panelX = 12.0f;
    private float panelY = 144.0f;

    public AutoReissueModule() {
        super("Auto Reissue", "anomatweaks:icons/module/tab_detector", "Relists auction items automatically every 60 seconds.", ModuleCategory.FUNTIME, new KeyBinding(-1));
        // The background switch is offered only while the HUD switch is on.
        this.hudBackground.setVisibilitySupplier(this.showHud::getValue);
    }

    /**
     * All three overrides depend only on the server check, so the module is hidden and not
     * interactive elsewhere.
     */
    @Override
    public boolean isVisibleInModuleList() {
        return AutoReissueModule.isSupportedServer(class_310.method_1551());
    }

    @Override
    public boolean isVisibleInClickGui() {
        return AutoReissueModule.isSupportedServer(class_310.method_1551());
    }

    @Override
    public boolean isAvailableForInteraction() {
        return AutoReissueModule.isSupportedServer(class_310.method_1551());
    }

    @Override
    protected void onEnable() {
        // Clears any leftover run first, with false so the schedule is decided just below rather
        // than by resetInternal.
        this.resetInternal(false);
        this.tickSubscription = Events.CLIENT_TICK.subscribe(this::handleClientTick);
        this.renderSubscription = Events.RENDER.subscribe(this::handleRenderEvent, 0);
        class_310 client = class_310.method_1551();
        // Off a supported server the schedule stays 0, and the first tick then resets and disables
        // the module.
        if (AutoReissueModule.isSupportedServer(client)) {
            this.scheduleNextAutoRun();
        } else {
            this.nextAutoRunAtMs = 0L;
        }
    }

    @Override
    protected void onDisable() {
        if (this.tickSubscription != null) {
            this.tickSubscription.unsubscribe();
            this.tickSubscription = null;
        }
        if (this.renderSubscription != null) {
            // A failing close is ignored so the field is still cleared and the state still reset.
            try {
                this.renderSubscription.close();
            } catch (Exception exception) {
                // empty catch block
            }
            this.renderSubscription = null;
        }
        this.resetInternal(false);
    }

    private void handleRenderEvent(RenderEvent event) {
        class_310 client = event.client();
        if (!Boolean.TRUE.equals(this.showHud.getValue())) {
            return;
        }
        if (client.field_1724 == null || HudScreenVisibility.shouldHide(client)) {
            return;
        }
        if (!AutoReissueModule.isSupportedServer(client)) {
            return;
        }
        // preview is true when the current screen is a class_408; it forces the pill to show even
        // with nothing scheduled, where getRemainingMillis gives 60000 and the text reads 1:00.
        boolean preview = client.field_1755 instanceof class_408;
        // Outside preview the pill stays hidden until a run is in progress or scheduled.
        if (!this.running && !preview && this.nextAutoRunAtMs <= 0L) {
            return;
        }
        String value = preview ? this.getHudTimerText() : (this.running ? "0:00" : this.getHudTimerText());
        CompactHudPillRenderer.Layout layout = CompactHudPillRenderer.render(event, DRAG_HANDLE_ID, this.panelX, this.panelY, Boolean.TRUE.equals(this.hudBackground.getValue()), "Reissue", value);
        this.panelX = layout.x();
        this.panelY = layout.y();
    }

    private void handleClientTick(ClientTickEvent event) {
        class_310 client = event.client();
        long now = System.currentTimeMillis();
        // Leaving a supported server cancels any run, clears the schedule and switches the module
        // off.
        if (!AutoReissueModule.isSupportedServer(client)) {
            this.resetInternal(false);
            this.nextAutoRunAtMs = 0L;
            this.setEnabled(false);
            return;
        }
        // A 0 schedule gets a fresh 60 s delay here instead of firing at once, since now would
        // always be past 0.
        if (this.nextAutoRunAtMs <= 0L) {
            this.scheduleNextAutoRun();
        }
        // startRelist may return without starting and push the schedule 2 s ahead; running then
        // stays false and the check below returns.
        if (!this.running && now >= this.nextAutoRunAtMs) {
            this.startRelist(client);
        }
        if (!this.running || now < this.nextActionAtMs) {
            return;
        }
        // Cases are enum ordinals: 1 is WAIT_AH_OPEN, 2 WAIT_RELIST_SCREEN, 3 FINISH, and IDLE (0)
        // does nothing, so reordering RelistState changes which step runs.
        switch (this.state.ordinal()) {
            case 1: {
                this.waitForAuctionGui(client);
                break;
            }
            case 2: {
                this.waitForRelistGui(client);
                break;
            }
            case 3: {
                this.finish(client);
            }
        }
    }

    private void startRelist(class_310 client) {
        // Without field_1724 or method_1562() the run is postponed by PLAYER_RETRY_DELAY_MS rather
        // than a full interval.
        if (client.field_1724 == null || client.method_1562() == null) {
            this.nextAutoRunAtMs = System.currentTimeMillis() + PLAYER_RETRY_DELAY_MS;
            return;
        }
        if (this.running) {
            this.notifyStatus(HudNotificationCenter.Level.INFO, AutoReissueModule.messageAlreadyRunning(), 2200L);
            return;
        }
        long now = System.currentTimeMillis();
        this.running = true;
        this.state = RelistState.WAIT_AH_OPEN;
        // The first check comes 1000 ms after sending; the deadline adds max(2500, 4000) = 4000,
        // so the auction screen has up to 5000 ms from now to appear.
        this.nextActionAtMs = now + OPEN_AH_WAIT_MS;
        this.stateDeadlineAtMs = this.nextActionAtMs + Math.max(2500L, 4000L);
        // Only issues the ah command string; whether a screen came up is judged later by
        // canClickSlot.
        client.field_1724.field_3944.method_45730("ah");
        this.notifyStatus(HudNotificationCenter.Level.INFO, AutoReissueModule.messageOpeningAh(), 2400L);
    }

    /**
     * Until the click succeeds, retryOrFail polls every 250 ms until the deadline set in
     * startRelist.
     */
    private void waitForAuctionGui(class_310 client) {
        if (this.canClickSlot(client, MENU_SLOT_ID)) {
            this.clickSlot(client, MENU_SLOT_ID);
            this.state = RelistState.WAIT_RELIST_SCREEN;
            long now = System.currentTimeMillis();
            this.nextActionAtMs = now + STEP_DELAY_MS;
            // Next check 800 ms after the click, then max(2500, 3200) = 3200 ms of retries, so the
            // next screen has 4000 ms in total.
            this.stateDeadlineAtMs = this.nextActionAtMs + Math.max(2500L, 3200L);
            this.notifyStatus(HudNotificationCenter.Level.INFO, AutoReissueModule.messageOpeningMyAuctions(), 2400L);
            return;
        }
        this.retryOrFail(AutoReissueModule.messageAuctionGuiNotOpen());
    }

    private void waitForRelistGui(class_310 client) {
        // FINISH gets no new deadline. It simply runs 600 ms after this click.
        if (this.canClickSlot(client, RELIST_SLOT_ID)) {
            // No screen identity is checked, only that some class_465 screen has at least 53
            // slots.
            this.clickSlot(client, RELIST_SLOT_ID);
            this.state = RelistState.FINISH;
            this.nextActionAtMs = System.currentTimeMillis() + POST_CLICK_WAIT_MS;
            this.notifyStatus(HudNotificationCenter.Level.INFO, AutoReissueModule.messageRelistingItem(), 2400L);
            return;
        }
        this.retryOrFail(AutoReissueModule.messageMyAuctionsScreenNotOpen());
    }

    private void finish(class_310 client) {
        // The method_1507(null) call happens only with Close After Reissue on; the success notice
        // and rescheduling happen either way.
        if (client != null && Boolean.TRUE.equals(this.closeAfterReissue.getValue())) {
            client.method_1507(null);
        }
        this.notifyStatus(HudNotificationCenter.Level.SUCCESS, AutoReissueModule.messageRelistedSuccessfully(), 2800L);
        this.resetInternal(true);
    }

    private void retryOrFail(String failureReason) {
        long now = System.currentTimeMillis();
        // Within the deadline, inclusive, the same step is retried 250 ms later; past it an ERROR
        // notice is shown and reset schedules the next run 60 s out, so a failure does not stop
        // the cycle.
        if (now <= this.stateDeadlineAtMs) {
            this.nextActionAtMs = now + RETRY_STEP_MS;
            return;
        }
        this.notifyStatus(HudNotificationCenter.Level.ERROR, failureReason, 3600L);
        this.resetInternal(true);
    }

    private boolean canClickSlot(class_310 client, int slotId) {
        if (client == null || client.field_1724 == null || client.field_1761 == null) {
            return false;
        }
        // Any class_465 screen qualifies; the index is then checked against handler.field_7761, so
        // slot 52 needs at least 53 entries.
        if (!(client.field_1755 instanceof class_465)) {
            return false;
        }
        class_1703 handler = client.field_1724.field_7512;
        return handler != null && slotId >= 0 && slotId < handler.field_7761.size();
    }

    private void clickSlot(class_310 client, int slotId) {
        class_1703 handler = client.field_1724.field_7512;
        // Dereferences field_1724 and field_1761 without checks, so it relies on canClickSlot
        // having returned true on the same tick; passes handler.field_7763, button value 1 and
        // class_1713.field_7790.
        client.field_1761.method_2906(handler.field_7763, slotId, 1, class_1713.field_7790, client.field_1724);
    }

    /**
     * Called on enable, disable, failure and success; only failure and success pass true, setting
     * the next run 60 s from now.
     */
    private void resetInternal(boolean scheduleAuto) {
        this.running = false;
        this.state = RelistState.IDLE;
        this.nextActionAtMs = 0L;
        this.stateDeadlineAtMs = 0L;
        if (scheduleAuto) {
            this.scheduleNextAutoRun();
        }
    }

    private void scheduleNextAutoRun() {
        // The 60000 ms literal is the same length as AUTO_INTERVAL_SEC.
        this.nextAutoRunAtMs = System.currentTimeMillis() + 60000L;
    }

    public long getRemainingMillis() {
        // Returns 0 during a run and a full 60000 when nothing is scheduled; otherwise it returns
        // the time left, clamped to 0 once the schedule has passed.
        if (this.running) {
            return 0L;
        }
        if (this.nextAutoRunAtMs <= 0L) {
            return 60000L;
        }
        return Math.max(0L, this.nextAutoRunAtMs - System.currentTimeMillis());
    }

    public String getHudTimerText() {
        // Rounds up to whole seconds: 59001 ms gives (59001 + 999) / 1000 = 60, shown as 1:00, and
        // 1 ms shows 0:01, so 0:00 appears only at or past zero.
        long totalSeconds = Math.max(0L, (this.getRemainingMillis() + 999L) / 1000L);
        long minutes = totalSeconds / 60L;
        long seconds = totalSeconds % 60L;
        return String.format(Locale.ROOT, "%d:%02d", minutes, seconds);
    }

    /**
     * This check gates visibility, rendering and every tick.
     */
    public static boolean isSupportedServer(class_310 client) {
        return FuntimeServerSupport.isSupportedServer(client);
    }

    private void notifyStatus(HudNotificationCenter.Level level, String message, long durationMs) {
        // With notifications off every status message is dropped, but the run itself proceeds.
        if (!Boolean.TRUE.equals(this.notifications.getValue())) {
            return;
        }
        // All entries share the id auto_reissue_status.
        HudNotificationCenter.publish(HudNotificationCenter.NotificationEntry.of(AutoReissueModule.autoReissueTitle(), message, level, "auto_reissue_status", durationMs));
    }

    private static String autoReissueTitle() {
        // Each message helper returns its escaped-text variant when
        // LocalizedUiText.isRussianSelected() is true and the English literal otherwise, checked
        // on every call so a language change applies to the next message.
        return LocalizedUiText.isRussianSelected() ? "\u0410\u0432\u0442\u043e\u043f\u0435\u0440\u0435\u0432\u044b\u0441\u0442\u0430\u0432\u043b\u0435\u043d\u0438\u0435" : "Auto Reissue";
    }

    private static String messageAlreadyRunning() {
        return LocalizedUiText.isRussianSelected() ? "\u0423\u0436\u0435 \u0432\u044b\u043f\u043e\u043b\u043d\u044f\u0435\u0442\u0441\u044f" : "Already running";
    }

    private static String messageOpeningAh() {
        return LocalizedUiText.isRussianSelected() ? "\u041e\u0442\u043a\u0440\u044b\u0432\u0430\u044e /ah" : "Opening /ah";
    }

    private static String messageOpeningMyAuctions() {
        return LocalizedUiText.isRussianSelected() ? "\u041e\u0442\u043a\u0440\u044b\u0432\u0430\u044e \u043c\u043e\u0438 \u0430\u0443\u043a\u0446\u0438\u043e\u043d\u044b" : "Opening my auctions";
    }

    private static String messageAuctionGuiNotOpen() {
        return LocalizedUiText.isRussianSelected() ? "\u041e\u043a\u043d\u043e \u0430\u0443\u043a\u0446\u0438\u043e\u043d\u0430 \u043d\u0435 \u043e\u0442\u043a\u0440\u044b\u043b\u043e\u0441\u044c" : "auction gui is not open";
    }

    private static String messageRelistingItem() {
        return LocalizedUiText.isRussianSelected() ? "\u041f\u0435\u0440\u0435\u0432\u044b\u0441\u0442\u0430\u0432\u043b\u044f\u044e \u043f\u0440\u0435\u0434\u043c\u0435\u0442" : "Relisting item";
    }

    private static String messageMyAuctionsScreenNotOpen() {
        return LocalizedUiText.isRussianSelected() ? "\u042d\u043a\u0440\u0430\u043d \u043c\u043e\u0438\u0445 \u0430\u0443\u043a\u0446\u0438\u043e\u043d\u043e\u0432 \u043d\u0435 \u043e\u0442\u043a\u0440\u044b\u043b\u0441\u044f" : "my auctions screen is not open";
    }

    private static String messageRelistedSuccessfully() {
        return LocalizedUiText.isRussianSelected() ? "\u041f\u0440\u0435\u0434\u043c\u0435\u0442 \u0443\u0441\u043f\u0435\u0448\u043d\u043e \u043f\u0435\u0440\u0435\u0432\u044b\u0441\u0442\u0430\u0432\u043b\u0435\u043d" : "Relisted successfully";
    }

    @Environment(value=EnvType.CLIENT)
    private static enum RelistState {
        IDLE,
        WAIT_AH_OPEN,
        WAIT_RELIST_SCREEN,
        FINISH;

    }
}
