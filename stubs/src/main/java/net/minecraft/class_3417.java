// Part of the stand-in host: stands in for Minecraft SoundEvents: the sounds the mod plays.
package net.minecraft;

public final class class_3417 {
    public static final class_3414 field_14627 = class_3414.method_47908(class_2960.method_60656("entity.experience_orb.pickup"));
    public static final class_6880<class_3414> field_15015 = class_6880.method_40223(class_3414.method_47908(class_2960.method_60656("ui.button.click")));

    private class_3417() { }
}
