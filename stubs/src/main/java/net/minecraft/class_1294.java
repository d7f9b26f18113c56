// Part of the stand-in host: stands in for Minecraft StatusEffects: the effects the mod names.
package net.minecraft;

public final class class_1294 {
    /**
     * Blindness gets the one-argument constructor's default category, not hunger's, though the
     * game counts both as harmful.
     */
    public static final class_6880<class_1291> field_5919 = class_6880.method_40223(new class_1291("blindness"));

    public static final class_6880<class_1291> field_5915 = class_6880.method_40223(new class_1291("instant_health", class_4081.field_18271));

    public static final class_6880<class_1291> field_5903 = class_6880.method_40223(new class_1291("hunger", class_4081.field_18272));

    private class_1294() { }
    public static final class_6880<class_1291> field_5905 = class_6880.method_40223(new class_1291("invisibility", class_4081.field_18271));
    public static final class_6880<class_1291> field_5925 = class_6880.method_40223(new class_1291("night_vision"));
}
