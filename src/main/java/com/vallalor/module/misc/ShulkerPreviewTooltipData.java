package com.vallalor.module.misc;

import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1799;
import net.minecraft.class_5632;

/** Tooltip data of a previewed shulker box: the box itself and its 27 slots (empty ones as the empty stack). */
@Environment(EnvType.CLIENT)
public record ShulkerPreviewTooltipData(class_1799 stack, List<class_1799> stacks) implements class_5632 {
}
