/*
 * Binds one key or mouse button to swapping the offhand between two configured item kinds, and the
 * module is visible and usable only while the server check passes. A press handler queues the swap
 * and releases movement; the client tick handler then waits one more tick, picks an inventory slot
 * through selectSwapSlot and the scoring helpers, and sends three slot clicks. The fields
 * swapQueued, pauseTicksRemaining, nextSwapAtMs and nextFailureMessageAtMs carry state between the
 * input and tick handlers. Subscriptions exist only between onEnable and onDisable, and results
 * appear as HUD notifications whose item name and colour NotificationItemName cleans.
 */
package com.vallalor.module.player;

import com.vallalor.commands.bind.KeyNameResolver;
import com.vallalor.event.EventBus;
import com.vallalor.event.Events;
import com.vallalor.event.input.KeyInputEvent;
import com.vallalor.event.input.MouseButtonEvent;
import com.vallalor.event.lifecycle.ClientTickEvent;
import com.vallalor.module.KeyBinding;
import com.vallalor.module.ModuleCategory;
import com.vallalor.module.client.HudNotificationCenter;
import com.vallalor.module.misc.FuntimeServerSupport;
import com.vallalor.module.setting.ComboSetting;
import com.vallalor.module.setting.InputSetting;
import com.vallalor.module.setting.SliderSetting;
import com.vallalor.module.setting.SwitchSetting;
import com.vallalor.util.LocalizedUiText;

import java.util.List;
import java.util.Locale;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1661;
import net.minecraft.class_1713;
import net.minecraft.class_1723;
import net.minecraft.class_1735;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2561;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_315;
import org.lwjgl.glfw.GLFW;

@Environment(EnvType.CLIENT)
public final class AutoSwapModule extends com.vallalor.module.Module {
    private static final String ITEM_GAPPLE = "Gapple";
    private static final String ITEM_TOTEM = "Totem";
    private static final String ITEM_SPHERE = "Sphere";
    /**
     * This list is the choice list for both combo settings; each entry must equal a SwapItem
     * settingValue, or fromSetting falls back to GAPPLE.
     */
    private static final List<String> ITEM_OPTIONS = List.of(ITEM_GAPPLE, ITEM_TOTEM, ITEM_SPHERE);
    private static final String DEFAULT_SWAP_KEY = "NONE";
    /**
     * This is the minimum gap between two failure warnings, checked in fail against
     * nextFailureMessageAtMs.
     */
    private static final long FAILURE_MESSAGE_COOLDOWN_MS = 450L;

    private final ComboSetting primaryItem = addSetting(new ComboSetting("Primary Item", ITEM_OPTIONS, ITEM_GAPPLE));
    private final ComboSetting secondaryItem = addSetting(new ComboSetting("Secondary Item", ITEM_OPTIONS, ITEM_TOTEM));
    private final SwitchSetting allowRegularTotems = addSetting(new SwitchSetting("Allow Regular Totems", false));
    private final SwitchSetting notifications = addSetting(new SwitchSetting("Notifications", true));
    /**
     * The validator accepts only text that KeyNameResolver can turn into a code; isConfiguredKey
     * resolves the value again on every press, so edits take effect without re-enabling.
     */
    private final InputSetting swapKey = addSetting(new InputSetting(
            "Swap Key",
            DEFAULT_SWAP_KEY,
            value -> KeyNameResolver.resolve(value) != null
    ));
    /**
     * The range is 0 to 1000 in steps of 10, with a default of 200, shown with no decimals, e.g.
     * "200ms"; trySwapOffhand adds it as a cooldown after each successful swap.
     */
    private final SliderSetting delayMs = addSetting(new SliderSetting(
            "Delay",
            0.0D,
            1000.0D,
            200.0D,
            10.0D,
            value -> String.format(Locale.US, "%.0fms", value)
    ));

    private EventBus.EventSubscription keySubscription;
    private EventBus.EventSubscription mouseSubscription;
    private EventBus.EventSubscription tickSubscription;
    /**
     * New presses are ignored before this wall-clock time; it is set only after a successful swap,
     * so a failed attempt leaves the key usable at once.
     */
    private long nextSwapAtMs;
    private long nextFailureMessageAtMs;
    /**
     * This is true from an accepted press until the tick that performs or abandons the swap; while
     * it is set, further presses are refused.
     */
    private boolean swapQueued;
    /**
     * This counts the ticks to wait with movement released before clicking; queueSwap sets it to
     * 1, so the clicks go out on the second tick after the press.
     */
    private int pauseTicksRemaining;

    public AutoSwapModule() {
        super(
                "AutoSwap",
                "anomatweaks:icons/module/effects",
                "Swaps your offhand between two configured items with one hotkey on supported Funtime servers.",
                ModuleCategory.FUNTIME,
                new KeyBinding(GLFW.GLFW_KEY_UNKNOWN)
        );
    }

    @Override
    public boolean isVisibleInModuleList() {
        return isSupportedServer(class_310.method_1551());
    }

    @Override
    public boolean isVisibleInClickGui() {
        return isSupportedServer(class_310.method_1551());
    }

    @Override
    public boolean isAvailableForInteraction() {
        return isSupportedServer(class_310.method_1551());
    }

    @Override
    public String getModuleListSuffix() {
        // With the defaults this reads "Gapple / Totem".
        return primaryItem.getValue() + " / " + secondaryItem.getValue();
    }

    @Override
    protected void onEnable() {
        // The module starts with no cooldown, no failure rate limit and no pending swap before the
        // handlers are subscribed.
        nextSwapAtMs = 0L;
        nextFailureMessageAtMs = 0L;
        swapQueued = false;
        pauseTicksRemaining = 0;
        keySubscription = Events.KEY_INPUT.subscribe(this::handleKeyInput);
        mouseSubscription = Events.MOUSE_BUTTON.subscribe(this::handleMouseButton);
        tickSubscription = Events.CLIENT_TICK.subscribe(this::handleClientTick);
    }

    @Override
    protected void onDisable() {
        // Each subscription is nulled after unsubscribe, so a repeated disable skips it.
        if (keySubscription != null) {
            keySubscription.unsubscribe();
            keySubscription = null;
        }
        if (mouseSubscription != null) {
            mouseSubscription.unsubscribe();
            mouseSubscription = null;
        }
        if (tickSubscription != null) {
            tickSubscription.unsubscribe();
            tickSubscription = null;
        }
        // This covers a swap that was still queued when the module turned off, since
        // applyPreSwapStop may have forced keys up.
        restoreMovementKeys(class_310.method_1551());
        nextSwapAtMs = 0L;
        nextFailureMessageAtMs = 0L;
        swapQueued = false;
        pauseTicksRemaining = 0;
    }

    private void handleKeyInput(KeyInputEvent event) {
        // Only the initial press counts; repeats and releases fall through, so holding the key
        // queues at most one swap.
        if (event == null || event.action() != GLFW.GLFW_PRESS) {
            return;
        }
        class_310 client = class_310.method_1551();
        // A press is ignored unless the client, field_1724 and field_1761 exist and field_1755 is
        // null; the tick handler checks the same before clicking.
        if (client == null || client.field_1724 == null || client.field_1761 == null || client.field_1755 != null) {
            return;
        }
        if (!isSupportedServer(client)) {
            return;
        }
        if (!isConfiguredKey(event.key())) {
            return;
        }
        // The event is cancelled only when a swap was actually queued, so a press during the
        // cooldown still reaches other listeners.
        if (tryQueueSwapFromBind(client)) {
            event.cancel();
        }
    }

    /**
     * Mouse buttons are handled like keys, and the button number is compared with the same
     * resolved code.
     */
    private void handleMouseButton(MouseButtonEvent event) {
        if (event == null || event.action() != GLFW.GLFW_PRESS) {
            return;
        }
        class_310 client = class_310.method_1551();
        if (client == null || client.field_1724 == null || client.field_1761 == null || client.field_1755 != null) {
            return;
        }
        if (!isSupportedServer(client)) {
            return;
        }
        if (!isConfiguredKey(event.button())) {
            return;
        }
        if (tryQueueSwapFromBind(client)) {
            event.cancel();
        }
    }

    private boolean tryQueueSwapFromBind(class_310 client) {
        long now = System.currentTimeMillis();
        // Example: after a swap at t=5000 with a 200 ms delay, a press at 5150 is refused and a
        // press at 5200 is queued.
        if (now < nextSwapAtMs || swapQueued) {
            return false;
        }
        queueSwap(client);
        return true;
    }

    private void handleClientTick(ClientTickEvent event) {
        class_310 client = event.client();
        // This runs every tick, even with nothing queued, so leaving a supported server drops any
        // pending swap and turns the module off.
        if (!isSupportedServer(client)) {
            clearQueuedSwap(client);
            setEnabled(false);
            return;
        }
        if (!swapQueued) {
            return;
        }
        // If the client changes between press and tick, for example field_1755 becoming non-null,
        // the swap is abandoned and no clicks are sent.
        if (client == null || client.field_1724 == null || client.field_1761 == null || client.field_1755 != null) {
            clearQueuedSwap(client);
            return;
        }

        // Movement stays released for the waiting tick before the swap clicks are sent
        applyPreSwapStop(client);
        // With pauseTicksRemaining at 1, the first tick only decrements it and the next tick
        // reaches the swap; clearQueuedSwap then runs whether or not the swap succeeded.
        if (pauseTicksRemaining > 0) {
            pauseTicksRemaining--;
            return;
        }

        trySwapOffhand(client, System.currentTimeMillis());
        clearQueuedSwap(client);
    }

    private void queueSwap(class_310 client) {
        swapQueued = true;
        // Movement is released right at the press as well as on each waiting tick.
        pauseTicksRemaining = 1;
        applyPreSwapStop(client);
    }

    private boolean isConfiguredKey(int keyCode) {
        Integer resolved = KeyNameResolver.resolve(swapKey.getValue());
        // A setting that resolves to null or GLFW_KEY_UNKNOWN never matches, so no key triggers a
        // swap.
        return resolved != null && resolved != GLFW.GLFW_KEY_UNKNOWN && resolved == keyCode;
    }

    private void trySwapOffhand(class_310 client, long now) {
        // If field_7512 is not a class_1723, a warning is shown and no click is sent.
        if (!(client.field_1724.field_7512 instanceof class_1723 handler)) {
            fail(client, now, failurePlayerInventoryNotReady());
            return;
        }

        // The swap is refused while method_34255 holds a non-empty stack.
        if (!handler.method_34255().method_7960()) {
            fail(client, now, failureFinishCursorStack());
            return;
        }

        SwapItem primary = SwapItem.fromSetting(primaryItem.getValue());
        SwapItem secondary = SwapItem.fromSetting(secondaryItem.getValue());
        class_1799 offhandStack = client.field_1724.method_6079();
        class_1735 targetSlot = selectSwapSlot(handler, client.field_1724.method_31548(), offhandStack, primary, secondary);

        if (targetSlot == null) {
            fail(client, now, failureNoMatchingItem());
            return;
        }

        // The stack is read before performSwap so that the success message names the item moved
        // into the offhand.
        class_1799 swapStack = targetSlot.method_7677().method_7972();
        performSwap(client, handler, targetSlot.field_7874);
        // Only a successful swap starts the cooldown; failures are rate-limited separately in
        // fail.
        nextSwapAtMs = now + getDelayMillis();
        sendSuccess(client, swapStack);
    }

    /**
     * With two different items the primary wins unless the offhand already holds it, and then the
     * secondary is used unless it is also in the offhand. Example: with Gapple primary, Totem
     * secondary and a gapple in the offhand, the primary matches, so the best totem slot is
     * returned; the next press picks the gapple slot again.
     */
    private class_1735 selectSwapSlot(
            class_1723 handler,
            class_1661 inventory,
            class_1799 offhandStack,
            SwapItem primary,
            SwapItem secondary
    ) {
        class_1735 primarySlot = findBestSlot(handler, inventory, primary);
        // When both settings name the same item, the search runs once and both variables hold the
        // same slot.
        class_1735 secondarySlot = primary == secondary ? primarySlot : findBestSlot(handler, inventory, secondary);

        if (primary == secondary) {
            // With both settings on Sphere, each press moves to a sphere whose identity differs
            // from the one held.
            if (primary == SwapItem.SPHERE) {
                return findBestSphereSlot(handler, inventory, offhandStack);
            }

            // With both settings on Totem, the best totem slot is returned even when the offhand
            // already holds a totem.
            if (primary == SwapItem.TOTEM) {
                return primarySlot;
            }

            // With both settings on Gapple, nothing is returned once the offhand matches, and the
            // player sees the no-matching-item warning.
            return primary.matches(offhandStack, allowRegularTotems.getValue()) ? null : primarySlot;
        }

        if (primarySlot != null && !primary.matches(offhandStack, allowRegularTotems.getValue())) {
            return primarySlot;
        }

        if (secondarySlot != null && !secondary.matches(offhandStack, allowRegularTotems.getValue())) {
            return secondarySlot;
        }

        return null;
    }

    /**
     * The loop scans class_1723 slots backed by the given inventory and keeps the highest-scoring
     * match. On a tie the earlier slot stays, because only a strictly greater score replaces it. A
     * null target or no match gives null.
     */
    private class_1735 findBestSlot(class_1723 handler, class_1661 inventory, SwapItem target) {
        if (target == null) {
            return null;
        }

        class_1735 bestSlot = null;
        int bestScore = Integer.MIN_VALUE;

        for (class_1735 slot : handler.field_7761) {
            if (slot == null || slot.field_7871 != inventory) {
                continue;
            }

            // Only main inventory and hotbar slots are considered
            int inventoryIndex = slot.method_34266();
            if (inventoryIndex < 0 || inventoryIndex >= 36) {
                continue;
            }

            class_1799 stack = slot.method_7677();
            if (!target.matches(stack, allowRegularTotems.getValue())) {
                continue;
            }

            int score = scoreSlot(stack, slot, target);
            if (score > bestScore) {
                bestScore = score;
                bestSlot = slot;
            }
        }

        return bestSlot;
    }

    /**
     * This works like findBestSlot but skips spheres whose identity equals that of the offhand
     * sphere. For example, an offhand "Fire Sphere" excludes every slot whose cleaned lowercase
     * name is "fire sphere".
     */
    private class_1735 findBestSphereSlot(class_1723 handler, class_1661 inventory, class_1799 offhandStack) {
        String offhandSphereIdentity = resolveSphereIdentity(offhandStack);
        class_1735 bestSlot = null;
        int bestScore = Integer.MIN_VALUE;

        for (class_1735 slot : handler.field_7761) {
            if (slot == null || slot.field_7871 != inventory) {
                continue;
            }

            int inventoryIndex = slot.method_34266();
            if (inventoryIndex < 0 || inventoryIndex >= 36) {
                continue;
            }

            class_1799 stack = slot.method_7677();
            if (!SwapItem.SPHERE.matches(stack, allowRegularTotems.getValue())) {
                continue;
            }

            // Skip spheres of the same kind as the one already in the offhand
            if (offhandSphereIdentity != null && offhandSphereIdentity.equals(resolveSphereIdentity(stack))) {
                continue;
            }

            int score = scoreSlot(stack, slot, SwapItem.SPHERE);
            if (score > bestScore) {
                bestScore = score;
                bestSlot = slot;
            }
        }

        if (bestSlot != null) {
            return bestSlot;
        }

        // When the offhand holds a sphere and only spheres of the same identity remain, nothing is
        // returned.
        if (offhandSphereIdentity != null) {
            return null;
        }

        // This is reached only when the offhand holds no sphere.
        return findBestSlot(handler, inventory, SwapItem.SPHERE);
    }

    /**
     * The score adds separate bonuses: 250 when method_7942 holds, 40 for hotbar indices 0 to 8, 6
     * times method_7947 when method_7946 holds, method_7936 minus method_7919 when method_7963
     * holds, 80 for a sphere with a custom name, and 500 more for a totem where method_7942 holds.
     * Example: a custom-named sphere at index 2, with method_7946 true and a count of 3 and the
     * other checks false, scores 40 + 18 + 80 = 138.
     */
    private int scoreSlot(class_1799 stack, class_1735 slot, SwapItem target) {
        int score = 0;
        if (stack.method_7942()) {
            score += 250;
        }
        if (slot.method_34266() < 9) {
            score += 40;
        }
        if (stack.method_7946()) {
            score += stack.method_7947() * 6;
        }
        if (stack.method_7963()) {
            // Math.max keeps this term from going below zero.
            score += Math.max(0, stack.method_7936() - stack.method_7919());
        }
        if (target == SwapItem.SPHERE && hasCustomDisplayName(stack)) {
            score += 80;
        }
        if (target == SwapItem.TOTEM && stack.method_7942()) {
            score += 500;
        }
        return score;
    }

    private boolean hasCustomDisplayName(class_1799 stack) {
        if (stack == null || stack.method_7960()) {
            return false;
        }

        // A name counts as custom when its string differs from the method_63680 name of
        // method_7909.
        return !stack.method_7964().getString().equals(stack.method_7909().method_63680().getString());
    }

    /**
     * Two spheres share an identity when their cleaned names are equal after trimming and
     * lowercasing; for example, "§c★ Fire Sphere" and "Fire sphere " both give "fire sphere".
     * Non-spheres and empty stacks give null.
     */
    private String resolveSphereIdentity(class_1799 stack) {
        if (stack == null || stack.method_7960() || !SwapItem.SPHERE.matches(stack, allowRegularTotems.getValue())) {
            return null;
        }

        String cleanedName = NotificationItemName.resolve(stack).text();
        // If cleaning left nothing, the raw display name is used instead.
        if (cleanedName == null || cleanedName.isBlank()) {
            cleanedName = stack.method_7964().getString();
        }
        return cleanedName == null ? null : cleanedName.trim().toLowerCase(Locale.ROOT);
    }

    // Moves the target stack into the offhand (slot 45) through hotbar button 0 and puts the hotbar stack back
    private void performSwap(class_310 client, class_1723 handler, int slotId) {
        client.field_1761.method_2906(handler.field_7763, slotId, 0, class_1713.field_7790, client.field_1724);
        client.field_1761.method_2906(handler.field_7763, 45, 0, class_1713.field_7790, client.field_1724);
        client.field_1761.method_2906(handler.field_7763, slotId, 0, class_1713.field_7790, client.field_1724);
    }

    /**
     * This is called on the press and on every queued tick; it sets method_5728(false) on
     * field_1724 and forces six key bindings of field_1690 up.
     */
    private void applyPreSwapStop(class_310 client) {
        if (client == null || client.field_1724 == null || client.field_1690 == null) {
            return;
        }

        client.field_1724.method_5728(false);
        class_315 options = client.field_1690;
        options.field_1867.method_23481(false);
        options.field_1894.method_23481(false);
        options.field_1881.method_23481(false);
        options.field_1913.method_23481(false);
        options.field_1849.method_23481(false);
        options.field_1903.method_23481(false);
    }

    private void clearQueuedSwap(class_310 client) {
        swapQueued = false;
        pauseTicksRemaining = 0;
        restoreMovementKeys(client);
    }

    /**
     * The method delegates to class_304.method_1424 once field_1690 exists; clearQueuedSwap and
     * onDisable rely on this after applyPreSwapStop.
     */
    private void restoreMovementKeys(class_310 client) {
        if (client == null || client.field_1690 == null) {
            return;
        }
        class_304.method_1424();
    }

    private long getDelayMillis() {
        // The slider value is rounded, so 200.0 gives 200, and the max keeps the delay at zero or
        // above.
        return Math.max(0L, Math.round(delayMs.getValue()));
    }

    private boolean isSupportedServer(class_310 client) {
        return FuntimeServerSupport.isSupportedServer(client);
    }

    private void sendSuccess(class_310 client, class_1799 stack) {
        // Notifications turned off, a missing field_1724 or an empty stack suppress the message;
        // success messages have no cooldown.
        if (!Boolean.TRUE.equals(notifications.getValue()) || client.field_1724 == null || stack == null || stack.method_7960()) {
            return;
        }
        NotificationItemName notificationItem = NotificationItemName.resolve(stack);
        // This uses the same "autoswap_status" key as fail and shows for 2600 ms.
        HudNotificationCenter.publish(HudNotificationCenter.NotificationEntry.of(
                autoSwapTitle(),
                successSwappedTo(notificationItem.text()),
                HudNotificationCenter.Level.SUCCESS,
                notificationItem.colorOverride(),
                "autoswap_status",
                2600L
        ));
    }

    private void fail(class_310 client, long now, String message) {
        if (!Boolean.TRUE.equals(notifications.getValue()) || client.field_1724 == null) {
            return;
        }
        // Example: a failure at t=1000 is shown and moves the next allowed time to 1450; a failure
        // at 1300 is dropped, and one at 1450 is shown.
        if (now < nextFailureMessageAtMs) {
            return;
        }
        nextFailureMessageAtMs = now + FAILURE_MESSAGE_COOLDOWN_MS;
        HudNotificationCenter.publish(HudNotificationCenter.NotificationEntry.of(
                autoSwapTitle(),
                message,
                HudNotificationCenter.Level.WARNING,
                "autoswap_status",
                3200L
        ));
    }

    private static String autoSwapTitle() {
        // Each text helper checks the language on every call, so a language change applies to the
        // next message.
        return LocalizedUiText.isRussianSelected() ? "Автосвап" : "AutoSwap";
    }

    private static String successSwappedTo(String itemName) {
        return LocalizedUiText.isRussianSelected()
                ? "Переключено на " + itemName
                : "Swapped to " + itemName;
    }

    private static String failurePlayerInventoryNotReady() {
        return LocalizedUiText.isRussianSelected()
                ? "Инвентарь игрока ещё не готов"
                : "Player inventory is not ready";
    }

    @Environment(EnvType.CLIENT)
    private record NotificationItemName(String text, Integer colorOverride) {
        /**
         * The name is built in order: legacy codes are stripped from the raw name, then leading
         * non-letters. If that is blank, the method_63680 name with its decorations stripped is
         * used, and if that is still blank, that name unchanged. The colour comes from codes in
         * the raw name, or else from the styled text.
         */
        private static NotificationItemName resolve(class_1799 stack) {
            String rawName = stack.method_7964().getString();
            String cleanedName = stripLeadingDecorations(stripLegacyColorCodes(rawName)).trim();
            if (cleanedName.isBlank()) {
                cleanedName = stripLeadingDecorations(stack.method_7909().method_63680().getString()).trim();
            }
            if (cleanedName.isBlank()) {
                cleanedName = stack.method_7909().method_63680().getString();
            }

            Integer colorOverride = resolveLegacyColor(rawName);
            if (colorOverride == null) {
                colorOverride = resolveStyledColor(stack.method_7964());
            }
            return new NotificationItemName(cleanedName, colorOverride);
        }

        /**
         * Each & or § is dropped together with the following character when isLegacyFormattingCode
         * accepts it, so "&cFire" becomes "Fire", while "&x" and a trailing "&" stay.
         */
        private static String stripLegacyColorCodes(String value) {
            if (value == null || value.isEmpty()) {
                return "";
            }

            StringBuilder cleaned = new StringBuilder(value.length());
            for (int index = 0; index < value.length(); index++) {
                char current = value.charAt(index);
                if ((current == '&' || current == '§') && index + 1 < value.length() && isLegacyFormattingCode(value.charAt(index + 1))) {
                    index++;
                    continue;
                }
                cleaned.append(current);
            }
            return cleaned.toString();
        }

        /**
         * Whitespace and symbols are skipped until the first letter or digit, stepping by code
         * point so a surrogate pair is skipped whole. "★ Fire" gives "Fire", and a name with no
         * letter or digit gives "".
         */
        private static String stripLeadingDecorations(String value) {
            if (value == null || value.isEmpty()) {
                return "";
            }

            int index = 0;
            while (index < value.length()) {
                int codePoint = value.codePointAt(index);
                if (Character.isWhitespace(codePoint)) {
                    index += Character.charCount(codePoint);
                    continue;
                }
                if (Character.isLetterOrDigit(codePoint)) {
                    break;
                }
                index += Character.charCount(codePoint);
            }
            return value.substring(Math.min(index, value.length()));
        }

        /**
         * The last colour code in the string wins, a formatting code keeps the current colour and
         * 'r' clears it. For example, "&cFire &lSphere" gives the 'c' entry and "&cFire&r" gives
         * null.
         */
        private static Integer resolveLegacyColor(String value) {
            if (value == null || value.isEmpty()) {
                return null;
            }

            Integer resolved = null;
            for (int index = 0; index + 1 < value.length(); index++) {
                char current = value.charAt(index);
                if (current != '&' && current != '§') {
                    continue;
                }
                char code = Character.toLowerCase(value.charAt(index + 1));
                Integer mapped = switch (code) {
                    case '0' -> 0x000000;
                    case '1' -> 0x0000AA;
                    case '2' -> 0x00AA00;
                    case '3' -> 0x00AAAA;
                    case '4' -> 0xAA0000;
                    case '5' -> 0xAA00AA;
                    case '6' -> 0xFFAA00;
                    case '7' -> 0xAAAAAA;
                    case '8' -> 0x555555;
                    case '9' -> 0x5555FF;
                    case 'a' -> 0x55FF55;
                    case 'b' -> 0x55FFFF;
                    case 'c' -> 0xFF5555;
                    case 'd' -> 0xFF55FF;
                    case 'e' -> 0xFFFF55;
                    case 'f' -> 0xFFFFFF;
                    case 'r' -> null;
                    default -> resolved;
                };
                if (mapped != resolved || code == 'r') {
                    resolved = mapped;
                }
            }
            return resolved;
        }

        /**
         * The text's own style colour is returned if it has one; otherwise method_10855 siblings
         * are searched depth-first and the first colour found is returned.
         */
        private static Integer resolveStyledColor(class_2561 text) {
            if (text == null) {
                return null;
            }
            if (text.method_10866() != null && text.method_10866().method_10973() != null) {
                return text.method_10866().method_10973().method_27716();
            }
            for (class_2561 sibling : text.method_10855()) {
                Integer siblingColor = resolveStyledColor(sibling);
                if (siblingColor != null) {
                    return siblingColor;
                }
            }
            return null;
        }

        /**
         * The check accepts 0-9, a-f, k-o and r, in either case.
         */
        private static boolean isLegacyFormattingCode(char value) {
            char normalized = Character.toLowerCase(value);
            return (normalized >= '0' && normalized <= '9')
                    || (normalized >= 'a' && normalized <= 'f')
                    || (normalized >= 'k' && normalized <= 'o')
                    || normalized == 'r';
        }
    }

    private static String failureFinishCursorStack() {
        return LocalizedUiText.isRussianSelected()
                ? "Сначала уберите предмет с курсора"
                : "Finish your cursor stack first";
    }

    private static String failureNoMatchingItem() {
        return LocalizedUiText.isRussianSelected()
                ? "Подходящий предмет не найден"
                : "No matching item found";
    }

    @Environment(EnvType.CLIENT)
    private enum SwapItem {
        GAPPLE(ITEM_GAPPLE),
        TOTEM(ITEM_TOTEM),
        SPHERE(ITEM_SPHERE);

        private final String settingValue;

        SwapItem(String settingValue) {
            this.settingValue = settingValue;
        }

        /**
         * Any value not found, including null, falls back to GAPPLE.
         */
        static SwapItem fromSetting(String value) {
            for (SwapItem item : values()) {
                if (item.settingValue.equals(value)) {
                    return item;
                }
            }
            return GAPPLE;
        }

        /**
         * Null or empty stacks never match, and a totem matches only when regular totems are
         * allowed or method_7942 holds.
         */
        boolean matches(class_1799 stack, boolean allowRegularTotemsValue) {
            if (stack == null || stack.method_7960()) {
                return false;
            }
            return switch (this) {
                case GAPPLE -> stack.method_31574(class_1802.field_8463);
                case TOTEM -> stack.method_31574(class_1802.field_8288) && (allowRegularTotemsValue || stack.method_7942());
                case SPHERE -> stack.method_31574(class_1802.field_8575);
            };
        }
    }
}
