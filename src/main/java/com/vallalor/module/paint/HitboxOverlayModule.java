/*
 * While the module is on, it draws a line box around each nearby living entity's bounding box
 * every frame. The local player is excluded, and so is any entity that is not a class_1309. With
 * Players Only on, anything that is not a class_1657 is also excluded. Range is limited to 64
 * blocks from the local player. All outlines share one colour.
 */
package com.vallalor.module.paint;

import com.vallalor.event.EventBus;
import com.vallalor.event.Events;
import com.vallalor.event.render.WorldRenderEvent;
import com.vallalor.module.KeyBinding;
import com.vallalor.module.ModuleCategory;
import com.vallalor.module.setting.ColorSetting;
import com.vallalor.module.setting.SwitchSetting;
import com.vallalor.render.world.WorldRenderContext;
import com.vallalor.render.world.WorldRenderLayers;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_310;
import org.lwjgl.glfw.GLFW;

/** Outlines the bounding boxes of living entities near the player. */
@Environment(EnvType.CLIENT)
public final class HitboxOverlayModule extends com.vallalor.module.Module {
    /**
     * Compared as a squared distance: 64 * 64 = 4096.
     */
    private static final double RANGE = 64.0D;

    private final ColorSetting color = addSetting(new ColorSetting("Color", ColorSetting.ColorValue.fromRgba(0xFFFFFFFF)));
    private final SwitchSetting playersOnly = addSetting(new SwitchSetting("Players Only", false));

    private EventBus.EventSubscription renderSubscription;

    public HitboxOverlayModule() {
        super("Hitbox Overlay", "anomatweaks:icons/module/target_hud",
                "Outlines the hitboxes of nearby entities.", ModuleCategory.PAINT, new KeyBinding(GLFW.GLFW_KEY_UNKNOWN));
    }

    @Override
    protected void onEnable() {
        renderSubscription = Events.WORLD_RENDER.subscribe(this::onWorldRender);
    }

    @Override
    protected void onDisable() {
        if (renderSubscription != null) {
            renderSubscription.unsubscribe();
            renderSubscription = null;
        }
    }

    private void onWorldRender(WorldRenderEvent event) {
        class_310 client = event.client();
        if (client.field_1687 == null || client.field_1724 == null) {
            return;
        }
        WorldRenderContext context = WorldRenderContext.from(event);
        int argb = color.getValue().toRgba();
        for (class_1297 entity : client.field_1687.method_18112()) {
            // The distance test uses method_73189 for both the entity and the local player,
            // measured from one to the other as a squared distance.
            if (entity == client.field_1724 || !(entity instanceof class_1309)
                    || playersOnly.getValue() && !(entity instanceof class_1657)
                    || entity.method_73189().method_1025(client.field_1724.method_73189()) > RANGE * RANGE) {
                continue;
            }
            // Each outline uses the box from method_5829, drawn with 1.5-wide lines.
            context.drawBoxOutline(event.matrices(), WorldRenderLayers.getLines(1.5F, false), entity.method_5829(), argb);
        }
    }
}
