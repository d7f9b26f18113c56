// Part of the stand-in host: stands in for Minecraft ItemTags: the item tags the mod names.
package net.minecraft;

public final class class_3489 {
    /** Swords. */
    public static final class_6862<class_1792> field_42611 = new class_6862<>(class_2960.method_60656("swords"));

    private class_3489() { }
}
