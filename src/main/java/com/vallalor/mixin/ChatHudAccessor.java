/*
 * Gives direct access to two lists and an int field of class_338, and to its method_44813,
 * method_1814 and method_44752 through invokers. ChatHudBetterChatMixin uses the message list and
 * the refresh invoker together to drop an entry.
 */
package com.vallalor.mixin;

import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_303;
import net.minecraft.class_338;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

@Environment(EnvType.CLIENT)
@Mixin(class_338.class)
public interface ChatHudAccessor {
    @Accessor("field_2061")
    List<class_303> anoma$getMessages();

    @Accessor("field_2064")
    List<class_303.class_7590> anoma$getVisibleMessages();

    @Accessor("field_2066")
    int anoma$getScrolledLines();

    @Invoker("method_44813")
    void anoma$refresh();

    @Invoker("method_1814")
    double anoma$getChatScale();

    @Invoker("method_44752")
    int anoma$getLineHeight();
}
