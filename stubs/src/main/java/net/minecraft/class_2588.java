// Part of the stand-in host: stands in for Minecraft TranslatableTextContent; the stand-in has no language files, so it reads as its key.
package net.minecraft;

public final class class_2588 implements class_7417 {
    private final String key;
    private final Object[] args;

    public class_2588(String key, Object... args) { this.key = key; this.args = args; }

    public String method_11022() { return key; }
    public Object[] method_11023() { return args; }
    @Override public String asString() { return key; }
}
