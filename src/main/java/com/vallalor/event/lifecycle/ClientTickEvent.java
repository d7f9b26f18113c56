package com.vallalor.event.lifecycle;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;

/** Published at the end of each client tick, only with a world and a player and while not paused. */
@Environment(EnvType.CLIENT)
public record ClientTickEvent(class_310 client) {
}
