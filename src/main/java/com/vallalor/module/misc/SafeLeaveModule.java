/*
 * Decides whether disconnecting or running certain commands should be confirmed, based on the boss
 * bars currently shown. shouldPrompt is true only while the module is enabled, bypassGuard is off
 * and some boss bar name contains a PvP keyword. shouldPromptForCommand also requires the
 * command's first word to be hub, lobby or spawn. showConfirmation opens a yes/no screen whose yes
 * branch runs the action through executeWithoutGuard, which raises bypassGuard while the action
 * runs so a check inside it does not prompt again. executeCommand sends text as a command or a
 * chat message and closes the screen.
 */
package com.vallalor.module.misc;

import com.vallalor.mixin.BossBarHudAccessor;
import com.vallalor.mixin.InGameHudAccessor;
import com.vallalor.module.KeyBinding;
import com.vallalor.module.ModuleCategory;
import com.vallalor.util.LocalizedUiText;

import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_337;
import net.minecraft.class_345;
import net.minecraft.class_410;
import net.minecraft.class_437;

@Environment(EnvType.CLIENT)
public final class SafeLeaveModule extends com.vallalor.module.Module {
    /**
     * Keywords are matched as substrings of each lowercased boss bar name. For example, a bar
     * named "PvP Arena" becomes "pvp arena" and matches "pvp".
     */
    private static final String[] PVP_KEYWORDS = {
            "pvp",
            "pvp mode",
            "pvp-mode",
            "режим pvp",
            "режим пвп",
            "пвп",
            "пвп-режим",
            "бой",
            "бои",
            "режим боя",
            "сражение",
            "сражения",
            "режим сражения",
            "fight",
            "fights",
            "combat",
            "battle"
    };

    /**
     * Compared for equality against the command's first word, after a single leading slash is
     * removed and the word is lowercased.
     */
    private static final String[] GUARDED_COMMANDS = {
            "hub",
            "lobby",
            "spawn"
    };

    /**
     * Raised only inside executeWithoutGuard, and always restored to its previous value
     * afterwards.
     */
    private boolean bypassGuard;

    public SafeLeaveModule() {
        super(
                "Safe Leave",
                "anomatweaks:icons/module/tab_detector",
                "Asks for confirmation before disconnecting when the bossbar shows a PvP warning.",
                ModuleCategory.MISC,
                new KeyBinding()
        );
    }

    @Override
    protected void onEnable() {
    }

    @Override
    protected void onDisable() {
    }

    public boolean shouldPrompt() {
        if (!isEnabled() || bypassGuard) {
            return false;
        }
        return isPvpBossBarActive();
    }

    /**
     * The boss bar is checked first, so with no PvP bar active the command text is never
     * inspected.
     */
    public boolean shouldPromptForCommand(String command) {
        boolean active = shouldPrompt();
        if (!active) {
            emitDebug("SafeLeave: skipping guarded command check because no PvP boss bar is active or the module is disabled.");
            return false;
        }
        boolean guarded = isGuardedCommand(command);
        emitDebug("SafeLeave: command '" + String.valueOf(command).trim() + "' guarded=" + guarded);
        return guarded;
    }

    public void showConfirmation(class_310 client, Runnable confirmedAction) {
        // A null action fails with NullPointerException before any screen changes.
        Objects.requireNonNull(confirmedAction, "confirmedAction");

        // With no client there is no screen to show, so the action runs at once with the guard
        // bypassed.
        if (client == null) {
            executeWithoutGuard(confirmedAction);
            return;
        }

        // Captured before switching screens so that choosing no restores whatever screen was open.
        class_437 previousScreen = client.field_1755;
        class_410 confirmationScreen = new class_410(result -> {
            if (result) {
                executeWithoutGuard(confirmedAction);
            } else {
                client.method_1507(previousScreen);
            }
        }, class_2561.method_43470(LocalizedUiText.safeLeaveConfirmTitle()),
                class_2561.method_43470(LocalizedUiText.safeLeaveConfirmMessage()), class_2561.method_43471("gui.yes"),
                class_2561.method_43471("gui.no"));

        client.method_1507(confirmationScreen);
    }

    public void executeCommand(class_310 client, String message, boolean addToHistory) {
        // Nothing is sent without a player and its field_3944. Null or blank messages are dropped
        // as well.
        if (client == null || client.field_1724 == null || client.field_1724.field_3944 == null) {
            return;
        }

        if (message == null) {
            return;
        }

        String trimmed = message.trim();
        if (trimmed.isEmpty()) {
            return;
        }

        // History receives the trimmed text, including any leading slash.
        if (addToHistory) {
            client.field_1705.method_1743().method_1803(trimmed);
        }

        emitDebug("SafeLeave: executing command '" + trimmed + "'.");
        // A leading slash marks a command: the slash is stripped and the rest goes to
        // method_45730, while other text goes to method_45729. For example, " /hub " trims to
        // "/hub" and is sent as "hub". A bare "/" sends nothing.
        if (trimmed.startsWith("/")) {
            String command = trimmed.substring(1);
            if (!command.isEmpty()) {
                client.field_1724.field_3944.method_45730(command);
            }
        } else {
            client.field_1724.field_3944.method_45729(trimmed);
        }

        // The screen closes after sending, including the bare "/" case where nothing was sent.
        client.method_1507(null);
    }

    public void debug(String message) {
        emitDebug(message);
    }

    /**
     * The previous value is restored in finally, so bypassGuard stays correct when the action
     * throws or calls executeWithoutGuard again.
     */
    public void executeWithoutGuard(Runnable action) {
        Objects.requireNonNull(action, "action");
        boolean previous = bypassGuard;
        bypassGuard = true;
        try {
            action.run();
        } finally {
            bypassGuard = previous;
        }
    }

    /**
     * Returns true if any bar name contains any keyword. The inner break only ends the keyword
     * loop for that bar, and the outer loop goes on through the remaining bars.
     */
    private boolean isPvpBossBarActive() {
        class_310 client = class_310.method_1551();
        if (client == null || client.field_1705 == null) {
            emitDebug("SafeLeave: client unavailable, boss bar check skipped.");
            return false;
        }

        // The boss bar map is reached by casting client.field_1705 and then the HUD object to
        // mixin accessor interfaces.
        class_337 bossBarHud = ((InGameHudAccessor) client.field_1705).anoma$getBossBarHud();
        if (bossBarHud == null) {
            emitDebug("SafeLeave: boss bar HUD is unavailable.");
            return false;
        }

        Map<UUID, class_345> bars = ((BossBarHudAccessor) bossBarHud).anoma$getBossBars();
        if (bars == null || bars.isEmpty()) {
            emitDebug("SafeLeave: no active boss bars found.");
            return false;
        }

        boolean found = false;
        for (class_345 bar : bars.values()) {
            if (bar == null) {
                continue;
            }
            String name = bar.method_5414().getString();
            if (name == null) {
                continue;
            }
            String lowerName = name.toLowerCase(Locale.ROOT);
            for (String keyword : PVP_KEYWORDS) {
                if (lowerName.contains(keyword)) {
                    found = true;
                    break;
                }
            }
        }
        return found;

    }

    /**
     * For example, "/Spawn now" drops its slash, is cut at the first space to "Spawn", is
     * lowercased to "spawn" and matches. Only one leading slash is removed, so "//hub" does not
     * match. Null or blank input returns false.
     */
    private boolean isGuardedCommand(String rawCommand) {
        if (rawCommand == null) {
            return false;
        }
        String normalized = rawCommand.trim();
        if (normalized.isEmpty()) {
            return false;
        }
        if (normalized.charAt(0) == '/') {
            normalized = normalized.substring(1);
        }
        int spaceIndex = normalized.indexOf(' ');
        if (spaceIndex >= 0) {
            normalized = normalized.substring(0, spaceIndex);
        }
        normalized = normalized.toLowerCase(Locale.ROOT);
        for (String command : GUARDED_COMMANDS) {
            if (normalized.equals(command)) {
                return true;
            }
        }
        return false;
    }

    private void emitDebug(String message) {
    }
}
