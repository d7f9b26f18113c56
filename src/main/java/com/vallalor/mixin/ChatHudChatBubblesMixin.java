/*
 * Shows a floating bubble above the player who sent a chat message, when ChatBubblesModule is
 * enabled and a world is loaded. At the head of method_44811, the message's plain string is
 * checked against each player from method_18456. A player matches only where one of their names
 * appears as a whole word, followed by a separator and non-empty text, and the earliest such match
 * wins. The bubble then goes to ChatBubbleManager with the module's timing and speed settings.
 * Nothing is cancelled, so the message still reaches chat.
 */
package com.vallalor.mixin;

import com.vallalor.chatbubble.ChatBubbleManager;
import com.vallalor.module.Modules;
import com.vallalor.module.client.ChatBubblesModule;

import java.util.LinkedHashSet;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1657;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_338;
import net.minecraft.class_638;
import net.minecraft.class_742;
import net.minecraft.class_7469;
import net.minecraft.class_7591;

import org.jetbrains.annotations.Nullable;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Environment(EnvType.CLIENT)
@Mixin(class_338.class)
public abstract class ChatHudChatBubblesMixin {
    @Shadow
    @Final
    private class_310 field_2062;

    @Inject(
        method = "method_44811(Lnet/minecraft/class_2561;Lnet/minecraft/class_7469;Lnet/minecraft/class_7591;)V",
        at = @At("HEAD")
    )
    private void anoma$addChatBubble(
        class_2561 message,
        @Nullable class_7469 signature,
        @Nullable class_7591 indicator,
        CallbackInfo ci
    ) {
        ChatBubblesModule module = Modules.get(ChatBubblesModule.class);
        if (module == null || !module.isEnabled() || field_2062 == null || field_2062.field_1687 == null) {
            return;
        }

        ChatMatch match = findChatMatch(field_2062.field_1687, message.getString());
        if (match == null) {
            return;
        }

        double bubbleHeight = ChatBubblesModule.getConfiguredBubbleHeight();
        // Only y is raised. For example, a method_17682 of 1.8 and a configured height of 0.5 lift
        // the bubble 2.3 above the method_73189 position.
        class_243 bubblePos = match.player().method_73189().method_1031(0.0, match.player().method_17682() + bubbleHeight, 0.0);
        boolean shouldShowName = ChatBubblesModule.shouldShowPlayerName() && !match.player().method_5767();
        // With names shown, the full message from method_27661 is used, sender prefix included;
        // otherwise only the matched text is wrapped. Names are hidden when method_5767 is true
        // for the sender.
        class_2561 bubbleMessage = shouldShowName
            ? message.method_27661()
            : class_2561.method_43470(match.chatText());
        ChatBubbleManager.getInstance().addBubble(
            bubbleMessage,
            bubblePos,
            ChatBubblesModule.getConfiguredDisplayDurationMillis(),
            ChatBubblesModule.getConfiguredFadeDurationMillis(),
            ChatBubblesModule.getConfiguredFadeInDurationMillis(),
            ChatBubblesModule.getConfiguredUpwardSpeed()
        );
    }

    @Nullable
    private static ChatMatch findChatMatch(class_638 world, String rawMessage) {
        String message = rawMessage == null ? "" : rawMessage.trim();
        if (message.isEmpty()) {
            return null;
        }

        ChatMatch bestMatch = null;
        for (class_742 player : world.method_18456()) {
            if (player == null) {
                continue;
            }

            for (String candidateName : getCandidateNames(player)) {
                ChatMatch candidate = tryMatchPlayer(message, player, candidateName);
                if (candidate == null) {
                    continue;
                }
                // An equal start index is skipped, so ties keep the earlier candidate. If one name
                // matches at 0 and another at 5, the match at 0 is kept.
                if (bestMatch != null && candidate.startIndex() >= bestMatch.startIndex()) {
                    continue;
                }
                bestMatch = candidate;
            }
        }

        return bestMatch;
    }

    private static ChatMatch tryMatchPlayer(String message, class_1657 player, String playerName) {
        if (playerName.isBlank()) {
            return null;
        }

        // The search restarts one character past each rejected hit. In "Bobby> hi Bob: yo", the
        // name "Bob" is rejected at 0 and then matched at 10, which yields "yo".
        int fromIndex = 0;
        while (fromIndex < message.length()) {
            int index = message.indexOf(playerName, fromIndex);
            if (index < 0) {
                return null;
            }

            int afterName = index + playerName.length();
            if (!isNameBoundary(message, index - 1) || !isNameBoundary(message, afterName)) {
                fromIndex = index + 1;
                continue;
            }

            int textStart = skipChatSeparator(message, afterName);
            if (textStart < 0) {
                fromIndex = index + 1;
                continue;
            }

            String chatText = message.substring(textStart).trim();
            if (!chatText.isEmpty()) {
                return new ChatMatch(player, chatText, index);
            }

            fromIndex = index + 1;
        }

        return null;
    }

    /**
     * Collects the trimmed method_7334 name when present, plus the method_5477 and method_5476
     * strings. The linked set drops duplicates and keeps this order; blank entries are rejected
     * later by tryMatchPlayer.
     */
    private static Set<String> getCandidateNames(class_742 player) {
        Set<String> names = new LinkedHashSet<>();
        if (player.method_7334() != null && player.method_7334().name() != null) {
            names.add(player.method_7334().name().trim());
        }
        names.add(player.method_5477().getString().trim());
        names.add(player.method_5476().getString().trim());
        return names;
    }

    /**
     * Positions outside the string count as boundaries, so a name at the start or end can match.
     * Letters, digits and underscore are not boundaries.
     */
    private static boolean isNameBoundary(String message, int index) {
        if (index < 0 || index >= message.length()) {
            return true;
        }
        char character = message.charAt(index);
        return !Character.isLetterOrDigit(character) && character != '_';
    }

    /**
     * Skips whitespace, then requires at least one separator, each optionally followed by
     * whitespace, and returns -1 if none is found. For "Alex >> hi" from index 4, it returns 8.
     */
    private static int skipChatSeparator(String message, int index) {
        int cursor = index;
        while (cursor < message.length() && Character.isWhitespace(message.charAt(cursor))) {
            cursor++;
        }

        boolean consumedSeparator = false;
        while (cursor < message.length()) {
            char character = message.charAt(cursor);
            if (character == '>' || character == ':' || character == '»' || character == '|' || character == '-' || character == ']') {
                consumedSeparator = true;
                cursor++;
                while (cursor < message.length() && Character.isWhitespace(message.charAt(cursor))) {
                    cursor++;
                }
                continue;
            }
            break;
        }

        return consumedSeparator ? cursor : -1;
    }

    /**
     * startIndex is the position of the name in the trimmed message.
     */
    @Environment(EnvType.CLIENT)
    private record ChatMatch(class_1657 player, String chatText, int startIndex) {
    }
}
