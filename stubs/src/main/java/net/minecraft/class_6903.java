// Part of the stand-in host: stands in for Minecraft RegistryOps: a codec format that also knows the registries.
package net.minecraft;

import com.mojang.serialization.DynamicOps;

public class class_6903<T> implements DynamicOps<T> {
    private final DynamicOps<T> delegate;

    private class_6903(DynamicOps<T> delegate) { this.delegate = delegate; }

    public DynamicOps<T> delegate() { return delegate; }

    public static <T> class_6903<T> method_46632(DynamicOps<T> delegate, class_7225.class_7874 registries) { return new class_6903<>(delegate); }
}
