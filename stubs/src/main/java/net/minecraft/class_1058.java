// Part of the stand-in host: stands in for Minecraft Sprite: a region of an atlas texture.
package net.minecraft;

public class class_1058 {
    private final class_2960 atlasId;
    private final float minU;
    private final float maxU;
    private final float minV;
    private final float maxV;

    public class_1058(class_2960 atlasId, float minU, float maxU, float minV, float maxV) {
        this.atlasId = atlasId;
        this.minU = minU;
        this.maxU = maxU;
        this.minV = minV;
        this.maxV = maxV;
    }

    public class_2960 method_45852() { return atlasId; }
    public float method_4594() { return minU; }
    public float method_4577() { return maxU; }
    public float method_4593() { return minV; }
    public float method_4575() { return maxV; }
}
