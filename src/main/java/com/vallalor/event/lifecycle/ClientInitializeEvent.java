package com.vallalor.event.lifecycle;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;

/** Published once when the client has started. */
@Environment(EnvType.CLIENT)
public record ClientInitializeEvent(class_310 client) {
}
