// Part of the stand-in host: stands in for Minecraft DyeColor: the dye colours the mod reads.
package net.minecraft;

public enum class_1767 {
    field_7952(0xF9FFFE),
    field_7955(0x3C44AA),
    field_7964(0xB02E26);

    private final int entityColor;

    class_1767(int entityColor) { this.entityColor = entityColor; }

    public int method_7787() { return entityColor; }
}
