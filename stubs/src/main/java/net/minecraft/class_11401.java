// Part of the stand-in host: stands in for Minecraft LavaFogModifier: the fog in lava.
package net.minecraft;

public class class_11401 extends class_11400 {
    @Override public boolean appliesTo(class_5636 submersion) { return submersion == class_5636.field_27884; }

    @Override public void method_42591(class_7285 fogData, class_4184 camera, class_638 world, float viewDistance, class_9779 tickCounter) {
        set(fogData, 0.25F, 1.0F);
    }
}
