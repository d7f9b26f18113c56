/*
 * recordOutgoingMessage keeps the player's last eight sent lines with their send times.
 * handleIncomingMessage checks each chat HUD line for the player's name, ignoring case, and then
 * publishes a HUD notification and, if the setting is on, plays a sound. Before notifying,
 * consumeEcho uses up a matching own message, so the server echoing the player's own line does not
 * notify. RECENT_OUTGOING is static, and every access to it is synchronized on the deque.
 */
package com.vallalor.module.misc;

import com.vallalor.module.KeyBinding;
import com.vallalor.module.ModuleCategory;
import com.vallalor.module.Modules;
import com.vallalor.module.client.HudNotificationCenter;
import com.vallalor.module.setting.SwitchSetting;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Iterator;
import java.util.Locale;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1109;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_3417;

@Environment(EnvType.CLIENT)
public final class ChatNotifyModule extends com.vallalor.module.Module {
    /**
     * When a ninth message arrives, the oldest entry is dropped.
     */
    private static final int MAX_RECENT_OUTGOING = 8;
    // The server's echo of an own line is expected within this time.
    private static final long ECHO_WINDOW_MS = 10_000L;

    private final SwitchSetting sound = addSetting(new SwitchSetting("Sound", true));

    private static final Deque<OutgoingMessage> RECENT_OUTGOING = new ArrayDeque<>();

    public ChatNotifyModule() {
        super("Chat Notify", "anomatweaks:icons/module/effects",
                "Notifies you when a chat line mentions your name.",
                ModuleCategory.MISC, new KeyBinding(-1));
    }

    @Override
    protected void onDisable() {
        // Pending echoes are forgotten so they cannot suppress lines after the module is enabled
        // again.
        synchronized (RECENT_OUTGOING) {
            RECENT_OUTGOING.clear();
        }
    }

    public static void recordOutgoingMessage(String content) {
        ChatNotifyModule module = Modules.get(ChatNotifyModule.class);
        if (module == null || !module.isEnabled() || content == null || content.isBlank()) {
            return;
        }
        synchronized (RECENT_OUTGOING) {
            if (RECENT_OUTGOING.size() >= MAX_RECENT_OUTGOING) {
                RECENT_OUTGOING.removeFirst();
            }
            // Trimming keeps leading or trailing spaces from breaking the contains check in
            // consumeEcho.
            RECENT_OUTGOING.addLast(new OutgoingMessage(content.trim(), System.currentTimeMillis()));
        }
    }

    /** Called for every line added to the chat HUD. */
    public static void handleIncomingMessage(class_2561 message) {
        ChatNotifyModule module = Modules.get(ChatNotifyModule.class);
        class_310 client = class_310.method_1551();
        if (module == null || !module.isEnabled() || message == null || client == null || client.method_1548() == null) {
            return;
        }
        String name = client.method_1548().method_1676();
        String line = message.getString();
        // This is a plain substring test, so a name inside a longer word also matches.
        if (name == null || name.isBlank() || !line.toLowerCase(Locale.ROOT).contains(name.toLowerCase(Locale.ROOT))
                || consumeEcho(line)) {
            return;
        }
        HudNotificationCenter.publish(HudNotificationCenter.NotificationEntry.of(
                "Chat Notify", line, HudNotificationCenter.Level.INFO, "chat_notify", 4000L));
        if (Boolean.TRUE.equals(module.sound.getValue())) {
            client.method_1483().method_4873(class_1109.method_4758(class_3417.field_14627, 1.0f));
        }
    }

    /** A line that carries one of the player's own recent messages is its echo; the record is used up. */
    private static boolean consumeEcho(String line) {
        long now = System.currentTimeMillis();
        synchronized (RECENT_OUTGOING) {
            for (Iterator<OutgoingMessage> iterator = RECENT_OUTGOING.iterator(); iterator.hasNext(); ) {
                OutgoingMessage outgoing = iterator.next();
                // Entries older than 10 s are pruned during the scan, whether or not they match.
                if (now - outgoing.sentAtMillis() > ECHO_WINDOW_MS) {
                    iterator.remove();
                } else if (line.contains(outgoing.content())) {
                    // Removing on a match suppresses a sent message once; a later line that quotes
                    // the same text still notifies.
                    iterator.remove();
                    return true;
                }
            }
        }
        return false;
    }

    private record OutgoingMessage(String content, long sentAtMillis) {
    }
}
