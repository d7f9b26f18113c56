package com.vallalor.event.render;

import com.vallalor.render.core.Renderer2D;
import com.vallalor.render.text.FontObject;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;

/** One 2D frame of the mod's renderer, at framebuffer size. */
@Environment(EnvType.CLIENT)
public record RenderEvent(class_310 client, Renderer2D renderer, FontObject defaultFont, int viewportWidth, int viewportHeight) {
}
