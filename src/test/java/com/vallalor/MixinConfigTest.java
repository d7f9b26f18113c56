/*
 * Checks that every class listed under "client" in anomatweaks.mixins.json reaches its targets
 * when the tests run. Each name is prefixed with the config's "package", and its class file is
 * parsed with ASM to read the @Mixin targets. Each target is then loaded by name and checked. An
 * accessor or invoker interface must be implemented by the target, and other interface mixins are
 * not checked. A class mixin must be listed under the target's name in MixinAgent.appliedMixins().
 * The agent's failure list must be empty at the end.
 */
package com.vallalor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;

import net.fabricmc.loader.impl.launch.MixinAgent;

import org.junit.jupiter.api.Test;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;

/** Every mixin of the config finds its target in the stand-in: a missing target fails the run. */
class MixinConfigTest {
    @Test
    void everyMixinTargetLoadsWithTheMixinApplied() throws Exception {
        // The checks below read MixinAgent's records, so the run stops here with a plain message
        // when the agent is not active.
        assertTrue(MixinAgent.isActive(), "the tests run with the mixin agent");
        JsonObject config;
        try (InputStream in = resource("anomatweaks.mixins.json")) {
            config = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
        String mixinPackage = config.get("package").getAsString();
        for (JsonElement entry : config.getAsJsonArray("client")) {
            String mixin = mixinPackage + "." + entry.getAsString();
            ClassNode node = read(mixin);
            for (Type target : targetsOf(node)) {
                // Class.forName loads and initialises the target before isAssignableFrom or
                // appliedMixins() is consulted for it.
                Class<?> targetClass = Class.forName(target.getClassName());
                if ((node.access & Opcodes.ACC_INTERFACE) != 0) {
                    // Accessor interfaces are the mixin classes the game may load itself.
                    if (isAccessor(node)) {
                        assertTrue(Class.forName(mixin).isAssignableFrom(targetClass), mixin + " was not applied to " + targetClass);
                    }
                } else {
                    // getOrDefault with an empty list makes a target with no recorded mixins fail
                    // this assertion with the message, rather than throw on a null list.
                    assertTrue(MixinAgent.appliedMixins().getOrDefault(targetClass.getName(), List.of()).contains(mixin),
                            mixin + " was not applied to " + targetClass);
                }
            }
        }
        // Comparing against List.of() puts any recorded failures into the assertion message.
        assertEquals(List.of(), MixinAgent.failures());
    }

    /**
     * Turns the class name into a resource path, for example "a.b.C" becomes "a/b/C.class".
     * SKIP_CODE leaves out method bodies but keeps access flags and annotations, which is all
     * isAccessor and targetsOf read.
     */
    private static ClassNode read(String className) throws IOException {
        ClassNode node = new ClassNode();
        try (InputStream in = resource(className.replace('.', '/') + ".class")) {
            new ClassReader(in).accept(node, ClassReader.SKIP_CODE);
        }
        return node;
    }

    /**
     * True when any method carries a class-retention annotation whose descriptor ends in
     * "/Accessor;" or "/Invoker;". ASM leaves invisibleAnnotations null on a method with none, so
     * those methods are filtered out first.
     */
    private static boolean isAccessor(ClassNode node) {
        return node.methods.stream().filter(method -> method.invisibleAnnotations != null)
                .flatMap(method -> method.invisibleAnnotations.stream())
                .anyMatch(annotation -> annotation.desc.endsWith("/Accessor;") || annotation.desc.endsWith("/Invoker;"));
    }

    private static List<Type> targetsOf(ClassNode node) {
        for (AnnotationNode annotation : node.invisibleAnnotations) {
            if (annotation.desc.equals("Lorg/spongepowered/asm/mixin/Mixin;")) {
                @SuppressWarnings("unchecked")
                List<Type> targets = (List<Type>) annotation.values.get(annotation.values.indexOf("value") + 1);
                return targets;
            }
        }
        throw new AssertionError(node.name + " has no @Mixin");
    }

    /**
     * Looked up through the system class loader. A missing resource fails the test with its name
     * as the message, instead of failing later on a null stream.
     */
    private static InputStream resource(String name) {
        InputStream in = ClassLoader.getSystemResourceAsStream(name);
        assertNotNull(in, name);
        return in;
    }
}
