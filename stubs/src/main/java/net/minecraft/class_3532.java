// Part of the stand-in host: stands in for Minecraft MathHelper.
package net.minecraft;

public final class class_3532 {
    private class_3532() { }

    public static int method_15340(int value, int min, int max) { return Math.max(min, Math.min(max, value)); }
    public static double method_15350(double value, double min, double max) { return Math.max(min, Math.min(max, value)); }
    public static float method_15363(float value, float min, float max) { return Math.max(min, Math.min(max, value)); }
    public static float method_15355(float value) { return (float) Math.sqrt(value); }
    public static int method_15357(double value) { return (int) Math.floor(value); }
    public static int method_15386(float value) { return (int) Math.ceil(value); }
    /**
     * Exact Math.cos and Math.sin here, unlike Minecraft, which reads them from a lookup table and
     * so differs slightly.
     */
    public static float method_15362(float radians) { return (float) Math.cos(radians); }
    public static float method_15374(float radians) { return (float) Math.sin(radians); }
    public static float method_15393(float degrees) {
        float wrapped = degrees % 360.0F;
        if (wrapped >= 180.0F) wrapped -= 360.0F;
        if (wrapped < -180.0F) wrapped += 360.0F;
        return wrapped;
    }
    public static double method_16436(double delta, double start, double end) { return start + delta * (end - start); }
    public static float method_16439(float delta, float start, float end) { return start + delta * (end - start); }
    public static float method_17821(float delta, float start, float end) { return start + delta * method_15393(end - start); }
    public static int method_48781(float delta, int start, int end) { return start + (int) Math.floor(delta * (end - start)); }
}
