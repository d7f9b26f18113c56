/*
 * Three static hooks are called from outside the class. prepareIncomingMessage decides for each
 * chat line whether it stacks onto the newest one, shouldCancelChatClear says whether a chat clear
 * should be blocked, and getSmoothOffset gives the slide offset for each frame. The state is
 * static and shared between calls: lastLine and repeatCount track the newest line for stacking,
 * while smoothOffset and lastOffsetNanos hold the slide that each new line adds and that decays
 * over time. A separate switch setting controls each behavior.
 */
package com.vallalor.module.misc;

import com.vallalor.mixin.ChatHudAccessor;
import com.vallalor.module.KeyBinding;
import com.vallalor.module.ModuleCategory;
import com.vallalor.module.Modules;
import com.vallalor.module.setting.SwitchSetting;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_124;
import net.minecraft.class_2561;
import net.minecraft.class_310;

@Environment(EnvType.CLIENT)
public final class BetterChatModule extends com.vallalor.module.Module {
    // Time for the slide-in offset to fall to about a third of its size.
    private static final float SMOOTH_TIME_SECONDS = 0.06f;

    private final SwitchSetting stackSpam = addSetting(new SwitchSetting("Stack Spam", true));
    private final SwitchSetting keepHistory = addSetting(new SwitchSetting("Keep History", true));
    private final SwitchSetting smoothChat = addSetting(new SwitchSetting("Smooth Chat", true));

    /**
     * Static so the static hooks can read them; resetSpamState and onDisable clear them.
     */
    private static String lastLine;
    private static int repeatCount;
    private static float smoothOffset;
    private static long lastOffsetNanos;

    public BetterChatModule() {
        super("Better Chat", "anomatweaks:icons/module/effects",
                "Stacks repeated chat lines, keeps chat when the game clears it and slides new lines in.",
                ModuleCategory.MISC, new KeyBinding(-1));
    }

    @Override
    protected void onDisable() {
        resetSpamState();
        smoothOffset = 0.0f;
    }

    /** Returns null to leave the line untouched; a repeat of the newest line replaces it with a counted copy. */
    public static ProcessedChatMessage prepareIncomingMessage(class_2561 message) {
        BetterChatModule module = Modules.get(BetterChatModule.class);
        if (module == null || !module.isEnabled() || message == null) {
            return null;
        }
        String line = message.getString();
        // Lines are compared as plain strings. Example: the first line sets repeatCount to 1, and
        // an identical second line raises it to 2 and returns a copy ending in " [x2]" that takes
        // the newest line's place.
        if (Boolean.TRUE.equals(module.stackSpam.getValue()) && line.equals(lastLine)) {
            repeatCount++;
            return new ProcessedChatMessage(message.method_27661()
                    .method_10852(class_2561.method_43470(" [x" + repeatCount + "]").method_27692(class_124.field_1080)), true);
        }
        // A different line restarts the count at 1, so only back-to-back repeats stack.
        lastLine = line;
        repeatCount = 1;
        // Only a line that adds to the chat slides in; a stacked repeat replaces the newest line in place.
        if (Boolean.TRUE.equals(module.smoothChat.getValue())) {
            // Offsets add up, so two lines arriving before the slide ends start it two line
            // heights down.
            smoothOffset += lineHeight();
            lastOffsetNanos = System.nanoTime();
        }
        return null;
    }

    public static boolean shouldCancelChatClear() {
        BetterChatModule module = Modules.get(BetterChatModule.class);
        return module != null && module.isEnabled() && Boolean.TRUE.equals(module.keepHistory.getValue());
    }

    public static void resetSpamState() {
        lastLine = null;
        repeatCount = 0;
    }

    /** The chat's downward shift in GUI pixels for this frame, easing back to 0 after each new line. */
    public static float getSmoothOffset() {
        BetterChatModule module = Modules.get(BetterChatModule.class);
        // Any off state zeroes the offset, so an old slide does not jump in when the feature is
        // turned back on.
        if (module == null || !module.isEnabled() || !Boolean.TRUE.equals(module.smoothChat.getValue()) || smoothOffset <= 0.0f) {
            smoothOffset = 0.0f;
            return 0.0f;
        }
        long now = System.nanoTime();
        // Time since the previous frame's call or since the last new line, whichever came later.
        float elapsedSeconds = (now - lastOffsetNanos) / 1.0e9f;
        lastOffsetNanos = now;
        // Exponential decay that depends on elapsed time, not frame count: after 0.06 s the offset
        // is e^-1, about 37% of its value, so 9 pixels fall to about 3.3 after 60 ms.
        smoothOffset *= (float) Math.exp(-elapsedSeconds / SMOOTH_TIME_SECONDS);
        // Snapping tiny values to 0 ends the slide instead of letting it decay forever.
        if (smoothOffset < 0.01f) {
            smoothOffset = 0.0f;
        }
        return smoothOffset;
    }

    private static float lineHeight() {
        class_310 client = class_310.method_1551();
        if (client == null || !(client.field_1705.method_1743() instanceof ChatHudAccessor chatHud)) {
            // 9 pixels is the fallback when there is no client or the chat HUD does not expose the
            // accessor.
            return 9.0f;
        }
        // Multiplying by the chat scale makes the offset match the spacing of the drawn lines.
        return (float) (chatHud.anoma$getLineHeight() * chatHud.anoma$getChatScale());
    }

    @Environment(EnvType.CLIENT)
    public record ProcessedChatMessage(class_2561 text, boolean replacePrevious) {
    }
}
