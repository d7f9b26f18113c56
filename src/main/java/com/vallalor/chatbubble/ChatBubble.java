/*
 * Holds one chat bubble's text, start point and timing, and computes its position and opacity from
 * a wall-clock time supplied by the caller. Its position rises in a straight line with elapsed
 * time. Alpha ramps up, holds at full, then ramps down. The bubble can be removed once display
 * time plus fade time has passed.
 */
package com.vallalor.chatbubble;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_243;
import net.minecraft.class_2561;

/**
 Represents a single rendered chat bubble with position, timing, and alpha fade behavior.
 */
@Environment(EnvType.CLIENT)
public final class ChatBubble {
	private final class_2561 message;
	private final class_243 initialPosition;
	private final long creationTime;
	private final int displayDurationMillis;
	private final int fadeDurationMillis;
	private final int fadeInDurationMillis;
	private final double upwardSpeed;

	public ChatBubble(
		class_2561 message,
			class_243 initialPosition,
			long creationTime,
			int displayDurationMillis,
			int fadeDurationMillis,
			int fadeInDurationMillis,
			double upwardSpeed
	) {
		this.message = message;
		this.initialPosition = initialPosition;
		this.creationTime = creationTime;
		// Negative durations and speeds are clamped to zero, so the time math below never sees
		// them.
		this.displayDurationMillis = Math.max(0, displayDurationMillis);
		this.fadeDurationMillis = Math.max(0, fadeDurationMillis);
		this.fadeInDurationMillis = Math.max(0, fadeInDurationMillis);
		this.upwardSpeed = Math.max(0.0D, upwardSpeed);
	}

	public class_2561 getMessage() {
		return message;
	}

	public class_243 getPosition(long currentTimeMillis) {
		// Clamping keeps a time before creation at the start point. Example: speed 0.5 after 2000
		// ms lifts the bubble by 1.0 on the y axis.
		long elapsedMillis = Math.max(0L, currentTimeMillis - creationTime);
		double elapsedSeconds = elapsedMillis / 1000.0D;
		return initialPosition.method_1031(0.0D, elapsedSeconds * upwardSpeed, 0.0D);
	}

	public float getAlpha(long currentTimeMillis) {
		long elapsedMillis = Math.max(0L, currentTimeMillis - creationTime);
		if (elapsedMillis > displayDurationMillis + fadeDurationMillis) return 0.0F;
		// Fade-in is checked before fade-out, so where they overlap the fade-in ramp wins.
		// Example: a 200 ms fade-in at 100 ms gives 0.5.
		if (fadeInDurationMillis > 0 && elapsedMillis < fadeInDurationMillis) {
			float fadeInProgress = (float) elapsedMillis / (float) fadeInDurationMillis;
			return Math.max(0.0F, Math.min(1.0F, fadeInProgress));
		}
		if (fadeDurationMillis > 0 && elapsedMillis > displayDurationMillis) {
			// Example: display 3000, fade 1000, at 3500 ms progress is 0.5, so alpha is 0.5.
			float fadeProgress = (float) (elapsedMillis - displayDurationMillis) / (float) fadeDurationMillis;
			return Math.max(0.0F, Math.min(1.0F, 1.0F - fadeProgress));
		}
		return 1.0F;
	}

	public boolean shouldRemove(long currentTimeMillis) {
		// Uses the same cutoff as the zero-alpha check in getAlpha, without clamping elapsed time.
		return currentTimeMillis - creationTime > displayDurationMillis + fadeDurationMillis;
	}

}
