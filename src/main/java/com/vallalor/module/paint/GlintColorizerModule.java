/*
 * Recolors the two glint textures named by class_918.field_43087 and class_918.field_43086, with
 * one color setting for each. On enable and on every client tick, applyTexturesIfNeeded hashes
 * both colors into a signature. It registers fresh ColorizedGlintTexture objects only when that
 * signature differs from appliedSignature. onDisable stops the tick handler, resets the signature
 * and registers plain class_1049 textures under the same ids.
 */
package com.vallalor.module.paint;

import com.vallalor.event.EventBus;
import com.vallalor.event.Events;
import com.vallalor.event.lifecycle.ClientTickEvent;
import com.vallalor.module.KeyBinding;
import com.vallalor.module.ModuleCategory;
import com.vallalor.module.setting.ColorSetting;
import com.vallalor.texture.ColorizedGlintTexture;

import java.util.Objects;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1049;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_918;
import org.lwjgl.glfw.GLFW;

/**
 * Paints enchant-glint layers.
 */
@Environment(EnvType.CLIENT)
public final class GlintColorizerModule extends com.vallalor.module.Module {
    /**
     * Color for the field_43087 texture; computeSignature reads it on every tick.
     */
    private final ColorSetting itemGlintColor = addSetting(new ColorSetting(
        "Item Glint Color",
        ColorSetting.ColorValue.fromRgba(VANILLA_GLINT_RGBA)
    ));
    private final ColorSetting armorEntityGlintColor = addSetting(new ColorSetting(
        "Armor/Entity Glint Color",
        ColorSetting.ColorValue.fromRgba(VANILLA_GLINT_RGBA)
    ));

    /**
     * Default for both color settings; as a static constant it is already set when the instance
     * field initializers above run.
     */
    private static final int VANILLA_GLINT_RGBA = 0xFF8040CC;
    private EventBus.EventSubscription tickSubscription;
    /**
     * Signature of the colors last registered; Integer.MIN_VALUE marks that nothing is applied, so
     * the next check registers again.
     */
    private int appliedSignature = Integer.MIN_VALUE;

    public GlintColorizerModule() {
        super(
            "Glint Color",
            "anomatweaks:icons/module/effects",
            "Changes the color of enchantment glint on items, armor, and entities.",
            ModuleCategory.PAINT,
            new KeyBinding(GLFW.GLFW_KEY_UNKNOWN)
        );
    }

    @Override
    protected void onEnable() {
        // Reset first so the call below registers textures even when the colors match those from
        // the previous enable.
        appliedSignature = Integer.MIN_VALUE;
        applyTexturesIfNeeded();
        // Drops any earlier subscription so repeated enables never leave two tick handlers
        // running.
        unsubscribe();
        tickSubscription = Events.CLIENT_TICK.subscribe(this::onTick);
    }

    @Override
    protected void onDisable() {
        // Ticks stop before restoring, because a later tick would see the reset signature and
        // register colored textures again.
        unsubscribe();
        appliedSignature = Integer.MIN_VALUE;
        restoreVanillaTextures();
    }

    private void onTick(ClientTickEvent event) {
        applyTexturesIfNeeded();
    }

    private void applyTexturesIfNeeded() {
        int currentSignature = computeSignature();
        if (currentSignature == appliedSignature) {
            return;
        }

        class_310 client = class_310.method_1551();
        // Returns without updating appliedSignature, so the next tick retries once these client
        // objects exist.
        if (client == null || client.method_1531() == null) {
            return;
        }

        client.method_1531().method_65876(class_918.field_43087, new ColorizedGlintTexture(
            class_918.field_43087,
            class_918.field_43087,
            itemGlintColor.getValue()
        ));
        client.method_1531().method_65876(class_918.field_43086, new ColorizedGlintTexture(
            class_918.field_43086,
            class_918.field_43086,
            getArmorEntityColor()
        ));
        // Recorded only after both registrations, so a change to either color registers both
        // textures again.
        appliedSignature = currentSignature;
    }

    private void restoreVanillaTextures() {
        class_310 client = class_310.method_1551();
        if (client == null || client.method_1531() == null) {
            return;
        }

        restoreTexture(client, class_918.field_43087);
        restoreTexture(client, class_918.field_43086);
    }

    private void restoreTexture(class_310 client, class_2960 textureId) {
        Objects.requireNonNull(client, "client");
        Objects.requireNonNull(textureId, "textureId");
        // Replaces the colored texture with a new class_1049 built from the same id.
        client.method_1531().method_65876(textureId, new class_1049(textureId));
    }

    private ColorSetting.ColorValue getArmorEntityColor() {
        return armorEntityGlintColor.getValue();
    }

    /**
     * Packed value from toRgba of the armor/entity setting, read whether or not the module is
     * enabled.
     */
    public int getArmorEntityGlintArgb() {
        return getArmorEntityColor().toRgba();
    }

    /**
     * Equal color pairs always give equal hashes, so unchanged settings skip registration.
     */
    private int computeSignature() {
        return Objects.hash(
            itemGlintColor.getValue().toRgba(),
            getArmorEntityColor().toRgba()
        );
    }

    private void unsubscribe() {
        if (tickSubscription == null) {
            return;
        }

        tickSubscription.unsubscribe();
        tickSubscription = null;
    }
}
