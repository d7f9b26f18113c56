/*
 * While the module is on, it outlines the block under the crosshair each frame, with an optional
 * translucent fill. targetedBlock is the single test for whether a block is targeted.
 * onWorldRender uses it to pick the box, and shouldSuppressVanillaOutline uses it too, so the
 * vanilla outline is held back only on frames when this module has a block to draw.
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
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_239;
import net.minecraft.class_310;
import net.minecraft.class_3965;
import org.lwjgl.glfw.GLFW;

/** Replaces the vanilla outline of the targeted block with its own coloured outline and an optional fill. */
@Environment(EnvType.CLIENT)
public final class BlockOverlayModule extends com.vallalor.module.Module {
    /**
     * The outline default is opaque. The fill default below is the same hue at alpha 0x40, so it
     * tints the block without hiding it.
     */
    private final ColorSetting outlineColor = addSetting(new ColorSetting("Outline Color", ColorSetting.ColorValue.fromRgba(0xFF83A6E8)));
    private final SwitchSetting fill = addSetting(new SwitchSetting("Fill", false));
    private final ColorSetting fillColor = addSetting(new ColorSetting("Fill Color", ColorSetting.ColorValue.fromRgba(0x4083A6E8)));

    private EventBus.EventSubscription renderSubscription;

    public BlockOverlayModule() {
        super("Block Overlay", "anomatweaks:icons/module/crosshair",
                "Draws a custom outline around the block you look at.", ModuleCategory.PAINT,
                new KeyBinding(GLFW.GLFW_KEY_UNKNOWN));
        // The Fill Color setting is shown only while Fill is switched on.
        fillColor.setVisibilitySupplier(fill::getValue);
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

    /** The vanilla outline gives way only while this module draws its own, i.e. while a block is targeted. */
    public boolean shouldSuppressVanillaOutline(class_310 client) {
        return isEnabled() && targetedBlock(client) != null;
    }

    private void onWorldRender(WorldRenderEvent event) {
        class_2338 pos = targetedBlock(event.client());
        if (pos == null) {
            return;
        }
        // The box is always a full unit cube at the block position, whatever the block's shape. It
        // is grown by 0.002 on every side so the lines lie just off the block's faces.
        class_238 box = new class_238(pos.method_10263(), pos.method_10264(), pos.method_10260(),
                pos.method_10263() + 1, pos.method_10264() + 1, pos.method_10260() + 1).method_1014(0.002D);
        WorldRenderContext context = WorldRenderContext.from(event);
        // The fill is drawn before the outline, so the lines come after it.
        if (fill.getValue()) {
            context.drawFilledBox(event.matrices(), WorldRenderLayers.getPositionColorQuads(false), box, fillColor.getValue().toRgba());
        }
        context.drawBoxOutline(event.matrices(), WorldRenderLayers.getLines(2.0F, false), box, outlineColor.getValue().toRgba());
    }

    private static class_2338 targetedBlock(class_310 client) {
        // Returns null when there is no client or world, when the crosshair target is not a
        // class_3965, or when its type is not field_1332.
        if (client == null || client.field_1687 == null || !(client.field_1765 instanceof class_3965 hit)
                || hit.method_17783() != class_239.class_240.field_1332) {
            return null;
        }
        return hit.method_17777();
    }
}
