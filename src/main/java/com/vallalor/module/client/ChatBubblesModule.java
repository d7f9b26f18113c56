/*
 * Holds the chat-bubble settings and exposes them through static getters for the bubble code,
 * which reaches the module through a single static instance. Constructing a second module throws.
 * While enabled, each client tick advances ChatBubbleManager, or clears it when the client, player
 * or world is missing. Each world render draws every live bubble as text at its position,
 * translated relative to the camera, with text and background alpha scaled by the bubble's fade.
 * Disabling closes both subscriptions and clears every bubble.
 */
package com.vallalor.module.client;

import com.vallalor.chatbubble.ChatBubble;
import com.vallalor.chatbubble.ChatBubbleManager;
import com.vallalor.event.EventBus;
import com.vallalor.event.Events;
import com.vallalor.event.lifecycle.ClientTickEvent;
import com.vallalor.event.render.WorldRenderEvent;
import com.vallalor.module.KeyBinding;
import com.vallalor.module.ModuleCategory;
import com.vallalor.module.setting.ColorSetting;
import com.vallalor.module.setting.SliderSetting;
import com.vallalor.module.setting.SwitchSetting;

import java.util.List;
import java.util.Locale;
import java.util.Objects;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_3532;
import net.minecraft.class_4587;
import net.minecraft.class_4597;

import org.joml.Matrix4f;
import org.lwjgl.glfw.GLFW;

@Environment(EnvType.CLIENT)
/**
 * Feature module for chat bubbles above players.
 */
public final class ChatBubblesModule extends com.vallalor.module.Module {

    /**
     * Written only by ensureSingleton, so it always holds the first module constructed.
     */
    private static volatile ChatBubblesModule instance;

    private final SwitchSetting showPlayerName = addSetting(new SwitchSetting(
        "Show Player Name",
        false
    ));
    private final SliderSetting bubbleHeight = addSetting(new SliderSetting(
        "Bubble Height",
        0.0,
        5.0,
        0.75,
        0.05,
        value -> String.format(Locale.US, "%.2f blocks", value)
    ));
    /**
     * Applied as the matrix scale when drawing, with the Y axis negated.
     */
    private final SliderSetting textScale = addSetting(new SliderSetting(
        "Text Scale",
        0.01,
        0.1,
        0.025,
        0.001,
        value -> String.format(Locale.US, "%.3f", value)
    ));
    /**
     * Read back as whole milliseconds; intValue drops any fraction.
     */
    private final SliderSetting displayDuration = addSetting(new SliderSetting(
        "Display Duration",
        500.0,
        30000.0,
        3000.0,
        100.0,
        value -> String.format(Locale.US, "%.0f ms", value)
    ));
    private final SliderSetting fadeDuration = addSetting(new SliderSetting(
        "Fade Duration",
        0.0,
        5000.0,
        1000.0,
        50.0,
        value -> String.format(Locale.US, "%.0f ms", value)
    ));
    private final SliderSetting fadeInDuration = addSetting(new SliderSetting(
        "Fade In Duration",
        0.0,
        2000.0,
        200.0,
        25.0,
        value -> String.format(Locale.US, "%.0f ms", value)
    ));
    private final ColorSetting textColor = addSetting(new ColorSetting(
        "Text Color",
        ColorSetting.ColorValue.fromRgba(0xFFFFFFFF)
    ));
    /**
     * Squared before use, so the distance check needs no square root.
     */
    private final SliderSetting maxDistance = addSetting(new SliderSetting(
        "Max Distance",
        8.0,
        256.0,
        64.0,
        1.0,
        value -> String.format(Locale.US, "%.0f blocks", value)
    ));
    private final SliderSetting upwardSpeed = addSetting(new SliderSetting(
        "Upward Speed",
        0.0,
        5.0,
        0.1,
        0.01,
        value -> String.format(Locale.US, "%.2f blocks/s", value)
    ));
    private final ColorSetting backgroundColor = addSetting(new ColorSetting(
        "Background Color",
        ColorSetting.ColorValue.fromRgba(0xFF000000)
    ));
    /**
     * A percentage: 0 keeps the configured background alpha at full, and 100 makes the background
     * fully transparent.
     */
    private final SliderSetting backgroundTransparency = addSetting(new SliderSetting(
        "Background Transparency",
        0.0,
        100.0,
        85.0,
        1.0,
        value -> String.format(Locale.US, "%.0f%%", value)
    ));

    private EventBus.EventSubscription tickSubscription;
    private AutoCloseable worldRenderSubscription;

    public ChatBubblesModule() {
        super(
            "Chat Bubbles",
            "anomatweaks:icons/module/effects",
            "Shows floating chat bubbles above players when they send messages.",
            ModuleCategory.CLIENT,
            new KeyBinding(GLFW.GLFW_KEY_UNKNOWN)
        );
        ensureSingleton();
    }

    @Override
    protected void onEnable() {
        tickSubscription = Events.CLIENT_TICK.subscribe(this::handleClientTick);
        // The old world-render subscription is closed before the new one is made, so only one
        // render handler is active.
        unsubscribeWorldRender();
        worldRenderSubscription = Events.WORLD_RENDER.subscribe(this::handleWorldRender);
    }

    @Override
    protected void onDisable() {
        if (tickSubscription != null) {
            tickSubscription.unsubscribe();
            tickSubscription = null;
        }
        unsubscribeWorldRender();
        // Clearing here stops old bubbles from showing up again after a later enable.
        ChatBubbleManager.getInstance().clear();
    }

    /**
     * A second construction throws IllegalStateException and leaves the first instance in place.
     */
    private void ensureSingleton() {
        if (instance != null) {
            throw new IllegalStateException("ChatBubblesModule is already initialized");
        }
        instance = this;
    }

    /**
     * Returns the singleton feature module instance if the module has been initialized.
     */
    public static ChatBubblesModule getInstanceIfAvailable() {
        // Returns null until a module has been constructed.
        return instance;
    }

    /**
     * Returns whether chat bubbles should be processed at all.
     */
    public static boolean isFeatureEnabled() {
        ChatBubblesModule module = instance;
        return module != null && module.isEnabled();
    }

    /**
     * Returns whether the player's name should be shown above the message.
     */
    public static boolean shouldShowPlayerName() {
        ChatBubblesModule module = instance;
        // This does not check whether the module is enabled; a null setting value reads as false.
        return module != null && Boolean.TRUE.equals(module.showPlayerName.getValue());
    }

    /**
     * Returns the configured bubble height in blocks.
     */
    public static double getConfiguredBubbleHeight() {
        // These getters throw a NullPointerException with the message "ChatBubblesModule" if
        // called before any module exists.
        ChatBubblesModule module = Objects.requireNonNull(instance, "ChatBubblesModule");
        return module.bubbleHeight.getValue().doubleValue();
    }

    /**
     * Returns the configured display duration for chat bubbles.
     */
    public static int getConfiguredDisplayDurationMillis() {
        ChatBubblesModule module = Objects.requireNonNull(instance, "ChatBubblesModule");
        return module.displayDuration.getValue().intValue();
    }

    /**
     * Returns the configured fade-out duration for chat bubbles.
     */
    public static int getConfiguredFadeDurationMillis() {
        ChatBubblesModule module = Objects.requireNonNull(instance, "ChatBubblesModule");
        return module.fadeDuration.getValue().intValue();
    }

    /**
     * Returns the configured fade-in duration for chat bubbles.
     */
    public static int getConfiguredFadeInDurationMillis() {
        ChatBubblesModule module = Objects.requireNonNull(instance, "ChatBubblesModule");
        return module.fadeInDuration.getValue().intValue();
    }

    /**
     * Returns the configured upward movement speed for chat bubbles in blocks per second.
     */
    public static double getConfiguredUpwardSpeed() {
        ChatBubblesModule module = Objects.requireNonNull(instance, "ChatBubblesModule");
        return module.upwardSpeed.getValue().doubleValue();
    }

    private void handleClientTick(ClientTickEvent event) {
        class_310 client = event.client();
        // Any missing link clears the manager, so bubbles from an earlier world are dropped
        // instead of ticked.
        if (client == null || client.field_1724 == null || client.field_1687 == null) {
            ChatBubbleManager.getInstance().clear();
            return;
        }

        ChatBubbleManager.getInstance().tick();
    }

    private void handleWorldRender(WorldRenderEvent event) {
        class_310 client = event.client();
        if (client.field_1724 == null || client.field_1687 == null || client.field_1690.field_1842 || client.field_1773 == null) {
            return;
        }

        List<ChatBubble> bubbles = ChatBubbleManager.getInstance().getBubbles();
        if (bubbles.isEmpty()) {
            return;
        }

        // One timestamp serves every bubble in the frame, so fade and movement are computed for
        // the same instant.
        long currentTime = System.currentTimeMillis();
        double maxDistanceSq = getMaxDistanceSquared();
        class_4587 matrices = event.matrices();
        class_4597.class_4598 consumers = event.consumers();

        boolean drewAnything = false;
        for (ChatBubble bubble : bubbles) {
            if (bubble == null) {
                continue;
            }

            // Bubbles whose alpha has dropped to zero or below are skipped before any work is done
            // on them.
            float alpha = bubble.getAlpha(currentTime);
            if (alpha <= 0.0f) {
                continue;
            }

            class_243 bubblePos = bubble.getPosition(currentTime);
            // Compared against the squared maximum from getMaxDistanceSquared.
            if (bubblePos.method_1025(client.field_1724.method_73189()) > maxDistanceSq) {
                continue;
            }

            String text = bubble.getMessage().getString();
            if (text == null || text.isBlank()) {
                continue;
            }

            // Push and pop are paired in try/finally, so the matrix stack stays balanced even if
            // drawing throws.
            matrices.method_22903();
            try {
                // The position is made relative to the camera and raised by 0.07.
                matrices.method_22904(
                    bubblePos.field_1352 - event.cameraPos().field_1352,
                    bubblePos.field_1351 - event.cameraPos().field_1351 + 0.07f,
                    bubblePos.field_1350 - event.cameraPos().field_1350
                );
                matrices.method_22907(client.field_1773.method_19418().method_23767());
                float scale = (float) textScale.getValue().doubleValue();
                // Y is scaled by the negative value, which flips the vertical axis of the text.
                matrices.method_22905(scale, -scale, scale);

                // Shifts the text left by half the value method_1727 returns for it, centring the
                // text on the bubble position.
                float offset = -client.field_1772.method_1727(text) * 0.5f;
                int bubbleTextColor = applyAlpha(textColor.getValue().toRgba(), alpha);
                int bubbleBackgroundColor = resolveBackgroundColor(alpha);
                Matrix4f matrix = matrices.method_23760().method_23761();
                client.field_1772.method_27521(
                    text,
                    offset,
                    0,
                    bubbleTextColor,
                    false,
                    matrix,
                    consumers,
                    class_327.class_6415.field_33993,
                    bubbleBackgroundColor,
                    15728880
                );
                // Set only after a draw call returns, so a bubble whose draw throws does not
                // count.
                drewAnything = true;
            } finally {
                matrices.method_22909();
            }
        }

        // Consumers are flushed only when at least one bubble was drawn this frame.
        if (drewAnything) {
            consumers.method_22993();
        }
    }

    private void unsubscribeWorldRender() {
        if (worldRenderSubscription == null) {
            return;
        }

        try {
            worldRenderSubscription.close();
        } catch (Exception ignored) {
        }
        worldRenderSubscription = null;
    }

    private double getMaxDistanceSquared() {
        double configured = maxDistance.getValue().doubleValue();
        return configured * configured;
    }

    private int resolveBackgroundColor(float bubbleAlpha) {
        // The configured colour's own alpha is discarded; the alpha comes from the transparency
        // setting times the bubble's fade. Example: transparency 85 and fade 1.0 give a base of
        // 0.15, so the alpha is round(38.25) = 38.
        int configuredColor = backgroundColor.getValue().toRgba() & 0x00FFFFFF;
        float transparencyPercent = (float) backgroundTransparency.getValue().doubleValue() / 100.0f;
        float baseAlpha = class_3532.method_15363(1.0f - transparencyPercent, 0.0f, 1.0f);
        int alphaChannel = Math.round(class_3532.method_15363(bubbleAlpha * baseAlpha, 0.0f, 1.0f) * 255.0f);
        return (alphaChannel << 24) | configuredColor;
    }

    /**
     * Scales the colour's existing alpha rather than replacing it. Example: 0xFFFFFFFF with a
     * multiplier of 0.5 gives round(127.5) = 128 as the new alpha.
     */
    private static int applyAlpha(int rgba, float alphaMultiplier) {
        int alpha = rgba >>> 24 & 0xFF;
        int rgb = rgba & 0x00FFFFFF;
        int outAlpha = Math.round(class_3532.method_15363(alphaMultiplier, 0.0f, 1.0f) * alpha);
        return (outAlpha << 24) | rgb;
    }
}
