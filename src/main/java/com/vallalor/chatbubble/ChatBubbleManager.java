/*
 * Keeps one shared list of chat bubbles. addBubble stamps each new bubble with the current time,
 * tick drops bubbles past their display and fade time, and getBubbles hands out a snapshot.
 */
package com.vallalor.chatbubble;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_243;
import net.minecraft.class_2561;

/**
 Keeps active chat bubbles and removes bubbles after they finish fading out.
 */
@Environment(EnvType.CLIENT)
public final class ChatBubbleManager {
	private static final ChatBubbleManager INSTANCE = new ChatBubbleManager();
	private final List<ChatBubble> bubbles = new ArrayList<>();

	private ChatBubbleManager() {}

	public static ChatBubbleManager getInstance() {
		return INSTANCE;
	}

	public void addBubble(class_2561 message, class_243 position, int displayDurationMillis, int fadeDurationMillis, int fadeInDurationMillis, double upwardSpeed) {
		// A null message or position is ignored without error.
		if (message == null || position == null) return;
		bubbles.add(new ChatBubble(
				message,
				position,
				System.currentTimeMillis(),
				displayDurationMillis,
				fadeDurationMillis,
				fadeInDurationMillis,
				upwardSpeed
		));
	}

	public List<ChatBubble> getBubbles() {
		// Returns an immutable copy, so callers can iterate while tick removes entries.
		return List.copyOf(bubbles);
	}

	public void tick() {
		// One timestamp for the whole sweep, so every bubble is judged against the same moment.
		long currentTimeMillis = System.currentTimeMillis();
		bubbles.removeIf(bubble -> bubble == null || bubble.shouldRemove(currentTimeMillis));
	}

	public void clear() {
		bubbles.clear();
	}
}
